/*
 * Exposes a byte array, with its int size reported by a separate getter.
 */
package com.calrolix.protocol.extended.data;

public interface DataBlock {
	int getSize();
	byte[] getData();
}

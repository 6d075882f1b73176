/*
 * Five string fields plus a raw byte array, all exposed through read-only getters.
 */
package com.calrolix.protocol.extended.data;

public interface DataFields {
	String getName();
	String getAddress();
	String getPhone();
	String getEmail();
	String getNote();
	byte[] getRaw();
}

/*
 * Wraps a raw response byte array and tests bit 0x10 of its second byte.
 */
package com.calrolix.mpl.mchip;

public class ApduResponse {
	private byte[] data;
	
	public ApduResponse(byte[] data) {
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public boolean hasFlag10() {
		return (data[1] & 0x10) != 0;
	}
}

/*
 * Wraps one flag byte, given directly or as an array's first element, and tests each of its eight
 * bits; toBytes returns it in a new one-byte array.
 */
package com.calrolix.mpl.mchip;

public class LifeCycleFlags {
	private byte flags;
	
	public LifeCycleFlags(byte[] value) {
		// Extra elements are ignored, and an empty array throws.
		flags = value[0];
	}
	
	public LifeCycleFlags(byte flags) {
		this.flags = flags;
	}
	
	public boolean isBit7() {
		return (flags & 0x80) != 0;
	}
	
	public boolean isBit40() {
		return (flags & 0x40) != 0;
	}

	public boolean isBit20() {
		return (flags & 0x20) != 0;
	}

	public boolean isBit10() {
		return (flags & 0x10) != 0;
	}

	public boolean isBit08() {
		return (flags & 0x08) != 0;
	}

	public boolean isBit04() {
		return (flags & 0x04) != 0;
	}

	public boolean isBit02() {
		return (flags & 0x02) != 0;
	}

	public boolean isBit0() {
		return (flags & 0x01) != 0;
	}
	
	public byte[] toBytes() {
		return new byte[] { flags };
	}
}

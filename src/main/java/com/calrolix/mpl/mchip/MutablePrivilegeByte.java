/*
 * Holds one mutable flag byte, starting at zero or at the first element of a given array, with a
 * setter and a getter for each of five bits: 0x80, 0x40, 0x10, 0x08 and 0x01. The other three bits
 * keep their starting value. toBytes copies the current value into a new one-byte array.
 */
package com.calrolix.mpl.mchip;

public class MutablePrivilegeByte {
	private byte flags;
	
	public MutablePrivilegeByte(byte[] value) {
		flags = value[0];
	}

	public MutablePrivilegeByte() {
		flags = 0;
	}
	
	public void setBit40(boolean flag) {
		if (flag) {
			flags |= 0x40;
		} else {
			flags &= ~0x40;
		}
	}
	
	public void setBit7(boolean flag) {
		if (flag) {
			flags |= 0x80;
		} else {
			flags &= ~0x80;
		}
	}

	public void setBit10(boolean flag) {
		if (flag) {
			flags |= 0x10;
		} else {
			flags &= ~0x10;
		}
	}

	public void setBit08(boolean flag) {
		if (flag) {
			flags |= 0x08;
		} else {
			flags &= ~0x08;
		}
	}

	public void setBit0(boolean flag) {
		if (flag) {
			flags |= 0x01;
		} else {
			flags &= ~0x01;
		}
	}

	public boolean isBit40() {
		return (flags & 0x40) != 0;
	}

	public boolean isBit7() {
		return (flags & 0x80) != 0;
	}

	public boolean isBit10() {
		return (flags & 0x10) != 0;
	}

	public boolean isBit08() {
		return (flags & 0x08) != 0;
	}

	public boolean isBit0() {
		return (flags & 0x01) != 0;
	}
	
	public byte[] toBytes() {
		return new byte[] { flags };
	}
}

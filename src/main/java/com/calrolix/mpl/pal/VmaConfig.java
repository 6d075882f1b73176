/*
 * Keeps a private copy of at least four control bytes and reads or writes single bits of bytes 0
 * to 3. Bit numbers in the names count from 0 at the lowest bit, so Bit5 means mask 0x20. Byte 0
 * also holds a two-bit mode field in its top two bits.
 */
package com.calrolix.mpl.pal;

/**
 * Copy of the VMA configuration bytes, with accessors for their control bits.
 */
public class VmaConfig
{
	/**
	 * The control bytes, at least four.
	 */
	private byte[] bytes = null;
	
	/**
	 * The accessors index up to byte 3, hence the minimum; the copy keeps later changes to the
	 * caller's array out.
	 */
	public VmaConfig( byte[] inbytes )
	{
		// Require at least four bytes.
		if( null == inbytes || inbytes.length < 4)
			throw new RuntimeException( "Invalid VMA Configuration bytes set in Constructor" );
		
		bytes = new byte[ inbytes.length ];
		System.arraycopy( inbytes, 0, bytes, 0, inbytes.length );
	}
	
	
	
	/**
	 * Sets or clears the top bit of byte 1, the same bit that hasExtendedFlags reads.
	 */
	public void setLocked( boolean flag ) {
		if( flag ) {
			bytes[ 1 ] |= (byte)0x80;
		} else {
			bytes[ 1 ] &= (byte)0x7f;
		}

	}

	public boolean isStandardMode() { return 0x00 == (bytes[ 0 ] & 0xC0); }
	/**
	 * ~(byte)0x40 is the int -65; the compound assignment narrows it back to a byte, so only bit 6
	 * of byte 1 changes.
	 */
	public void setByte1Bit6( boolean flag ) {
		if( flag )
			bytes[ 1 ] |= (byte)0x40;
		else
			bytes[ 1 ] &= ~(byte)0x40;
	}

	public boolean isExtendedMode() { return 0x40 == (bytes[ 0 ] & 0xC0); }
	public void setByte1Bit4( boolean flag ) {
		if( flag )
			bytes[ 1 ] |= (byte)0x10;
		else
			bytes[ 1 ] &= ~(byte)0x10;
	}

	/**
	 * True when the top two bits of byte 0 are 10; standard (00) and extended (01) are the other
	 * mode values tested.
	 */
	public boolean isLocked() { return (byte)0x80 == (byte)(bytes[ 0 ] & 0xC0); }
	public void setPinBlocked( boolean flag ) {
		if( flag )
			bytes[ 2 ] |= (byte)0x80;
		else
			bytes[ 2 ] &= (byte)0x7f;
	}

	public boolean isBit5Set() { return( 0x00 != (bytes[ 0 ] & (byte)0x20) ); }
	public void setByte1Bit2( boolean flag ) {
		if( flag )
			bytes[ 1 ] |= (byte)0x04;
		else
			bytes[ 1 ] &= (byte)~0x04;
	}
	
	public boolean isBit4Set() { return( 0x00 != (bytes[ 0 ] & (byte)0x10) ); }
	public void setByte2Bit5( boolean flag ) {
		if( flag )
			bytes[ 2 ] |= (byte)0x20;
		else
			bytes[ 2 ] &= (byte)0xdf;
	}
	
	/**
	 * Mask 0x0e covers the bits of hasTimeout, hasSignature and hasEncryption, so this is true if
	 * any of them is.
	 */
	public boolean hasBits1to3Set() { return( 0x00 != (bytes[ 0 ] & (byte)0x0e) ); }

	public boolean hasTimeout() { return( 0x00 != (bytes[ 0 ] & (byte)0x08) ); }

	public boolean hasSignature() { return( 0x00 != (bytes[ 0 ] & (byte)0x04) ); }

	public boolean hasEncryption() { return( 0x00 != (bytes[ 0 ] & (byte)0x02) ); }
	
	/**
	 * Any set bit in byte 1 counts, including the top bit that setLocked writes.
	 */
	public boolean hasAnyModule() { return( 0x00 != bytes[ 1 ] ); }
	
	public boolean hasExtendedFlags() { return( 0x00 != (bytes[ 1 ] & (byte)0x80) ); }

	public boolean isAutoUnlock() { return( 0x00 != (bytes[ 1 ] & (byte)0x40) ); }
	
	public boolean isByte1Bit5Clear() { return( 0x00 == (bytes[ 1 ] & (byte)0x20) ); }

	public boolean isByte1Bit4Set() { return( 0x00 != (bytes[ 1 ] & (byte)0x10) ); }

	public boolean hasHighFlags() { return( 0x00 != (bytes[ 2 ] & (byte)0x80) ); }
	
	public boolean isByte1Bit3Set() { return( 0x00 != (bytes[ 1 ] & (byte)0x08) ); }

	/**
	 * Bit 2 of byte 1 counts only when the extended flags are set too.
	 */
	public boolean isByte1Bit2SetAndHasByte1() { return( 0x00 != (bytes[ 1 ] & (byte)0x04) && hasExtendedFlags() ); }
	
	public boolean allowsUpdate() { return( 0x00 == (bytes[ 1 ] & (byte)0x02) ); }
	
	public boolean isByte1Bit0Clear() { return( 0x00 == (bytes[ 1 ] & (byte)0x01) ); }
	
	public boolean isByte2Bit6Set() { return( 0x00 != (bytes[ 2 ] & (byte)0x40) ); }
	
	public boolean isByte2Bit4Set() { return( 0x00 != (bytes[ 2 ] & (byte)0x10) ); }
	
	public boolean isByte2Bit5Set() { return( 0x00 != (bytes[ 2 ] & (byte)0x20) ); }
	
	public boolean isByte2Bit3Clear() { return( 0x00 == (bytes[ 2 ] & (byte)0x08) ); }

	public boolean isByte3Bit6Clear() { return( 0x00 == (bytes[ 3 ] & (byte)0x40) ); }
	
	/**
	 * Clear the passcode related bits and set bit 3 of byte 2.
	 */
	public void resetPasscodeFlags() {
		// Clears bits 0x40 and 0x10 of byte 1 and the top bit of byte 2, then sets bit 0x08 of
		// byte 2, so isByte2Bit3Clear turns false.
		bytes[1] &= ~(byte)0x40;
		bytes[1] &= ~(byte)0x10;
		bytes[2] &= (byte)0x7f;
		bytes[2] |= (byte)0x08;
	}
}

package com.calrolix.mpl.applet;

/**
 *  Holds a copy of the CAP bytes.
 *
 */
public class CapData
{
	/** References the CAP information */
	private byte[] bytes = null;

	 /**
	  * Constructor
	  * 
	  * @param capBytes - byte[] of the cap bytes, at least 4 long
	  */
	 public CapData( byte[] capBytes )
	 {
		 // Bytes 2 and 3 are read later, so four bytes is the minimum length.
		 if ( capBytes == null || capBytes.length < 4 )
		 {
			 throw new RuntimeException( "Invalid CAP bytes set in Constructor" );
		 }
		 
		 // The bytes are copied, so later changes to the caller's array do not reach this object.
		 bytes = new byte[capBytes.length];
		 System.arraycopy( capBytes, 0, bytes, 0, capBytes.length );
	 }
	 
	 /**
	  * Is the top bit of byte 3 set (large size field).
	  * 
	  * @return boolean
	  */
	 public boolean hasLargeSize()
	 {
		 // True exactly when byte 3 is 0x80 or more unsigned, since sign extension keeps the high
		 // bits set.
		 return ( 0 != (bytes[3] & ~0x7f) );
	 }

	 /**
	 * Is bit 0x08 of byte 2 set?
	 * 
	 * @return boolean
	 */
	 public boolean hasFlag8()
	 {
		 return ( ( bytes[2] & 0x08 ) != 0 );
	 }
}

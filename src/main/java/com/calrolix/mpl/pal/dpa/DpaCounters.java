package com.calrolix.mpl.pal.dpa;

import com.calrolix.utilities.Bcd;

/*
 * Intermediate object to abstract from user the BCD format.
 */
public class DpaCounters
{
	private byte[] counter = null;
	private byte[] pendingLong4 = null;
	private byte[] dataBlock = null;

	/**
	 * Set the six-byte BCD value sent under tag 9F02.
	 *  
	 * @param v the value to encode.
	 */
	public void setBcd6( long v )
	{
		// Six bytes hold at most twelve decimal digits.
		counter = Bcd.longToBcd( v, 6 );
	}
	
	public void setDataBlock( byte[] inbytes )
	{
		dataBlock = new byte[ inbytes.length ];
		System.arraycopy( inbytes, 0, dataBlock, 0, inbytes.length );
	}

	/**
	 * Build the 0x83 template from the values that were set.
	 * 
	 * @return a byte[] to be send to the PAL applet.
	 */
	public byte[] buildTemplate()
	{
		byte[] bytes, node;
		// Header 2, 9F02 value 9 and 9F37 value 7 leave 12 bytes. A data block over nine bytes
		// overflows the buffer and throws.
		int off = 0, max=30;
		
		bytes = new byte[ max ];
		bytes[ off++ ] = (byte) 0x83;
		// Content stays under 128 bytes, so a one-byte length is enough.
		off++; // build this later.

		if( null != counter )
		{
			bytes[ off++ ] = (byte) 0x9f;
			bytes[ off++ ] = (byte) 0x02;
			bytes[ off++ ] = (byte) counter.length;
			System.arraycopy( counter, 0, bytes, off, counter.length );
			off += counter.length;
		}

		// The data block is written only alongside the 9F02 value.
		if( null != dataBlock &&
			null != counter )
		{
			bytes[ off++ ] = (byte) 0x5f;
			bytes[ off++ ] = (byte) 0x2a;
			bytes[ off++ ] = (byte) dataBlock.length;
			System.arraycopy( dataBlock, 0, bytes, off, dataBlock.length );
			off += dataBlock.length;
		}
		
		if( null != pendingLong4 )
		{
			bytes[ off++ ] = (byte) 0x9f;
			bytes[ off++ ] = (byte) 0x37;
			bytes[ off++ ] = (byte) pendingLong4.length;
			System.arraycopy( pendingLong4, 0, bytes, off, pendingLong4.length );
			off += pendingLong4.length;
		}

		// Both BCD values and no data block give off 18, so the length byte is 16.
		bytes[ 1 ] = (byte) ( off - 2);

		node = new byte[ off ];
		System.arraycopy( bytes, 0, node, 0, off );
		
		return node;
	}

	/**
	 * Set the four-byte BCD value sent under tag 9F37.
	 *  
	 * @param v the value to encode.
	 */
	public void setBcd4( long v )
	{
		pendingLong4 = Bcd.longToBcd( v, 4 );
	}

}

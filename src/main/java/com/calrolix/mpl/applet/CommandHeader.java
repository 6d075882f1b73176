package com.calrolix.mpl.applet;

/**
 *  Four-byte MPL command header.
 *
 */
public class CommandHeader
{
	/** References the command bytes */
	private byte[] bytes;

	/** High nibble of byte 2 */
	private int p1High;
	
	/**
	 * p1High is taken from byte 2 only here. The level checks read this cached value, so later
	 * writes to byte 2 through the array leave them unchanged. Only clearSecurityLevel resets
	 * both.
	 */
	private CommandHeader( byte[] bytes )
	{
		this.bytes= bytes;
		this.p1High= this.bytes[ 2 ] & 0xf0;
	}
	
    /**
     *  Create a new, empty Command Header.
     *  
     *  @return CommandHeader object with bytes initialized to 0's
     */
	public static final CommandHeader create()
	{
		return new CommandHeader(  new byte[ 4 ] );
	}

	/**
     *  Create new Command Header object with the passed in bytes.
     *  
     *  @param bytes byte array that is used to construct the CommandHeader object
     *  @return CommandHeader object with bytes set to passed in array
     */
	public static final CommandHeader wrap( byte[] bytes )
	{
		// The array is shared, not copied, so a change through either side shows in both. It must
		// hold at least four bytes for the flag accessors.
		return new CommandHeader( bytes );
	}

	/**
     *  Create a new Command Header, copying four bytes from the passed in data at the given offset
     *  
     *  @param source - source of the byte array to use
     *  @param offset - offset into the source byte array
     *  @return CommandHeader object with bytes set based on passed in parameters
     */
	public static final CommandHeader parseAt( byte[] source, int offset )
	{
		final byte[] bytes= new byte[ 4 ];
		// Throws IndexOutOfBoundsException when source has fewer than offset + 4 bytes.
		System.arraycopy( source, offset, bytes, 0, bytes.length );

		return new CommandHeader( bytes );
	}

	public boolean hasFlag3x20()
	{
		return( ( bytes[ 3 ] & 0x20 ) == 32 );
	}

	public boolean hasFlag3x10()
	{
		return( ( bytes[ 3 ] & 0x10 ) == 16 );
	}

	/**
	*  get the Security Level
	*  
	*  @return bitmask value for the security bit, or -1 if none matches
	*/
	public int getSecurityLevel()
	{
		// Levels D, C and E give 1, 2 and 4, and A or B give 0. None, F and any other high nibble
		// give -1. Example: byte 2 of 0x2F gives p1High 0x20, which is level C, so the result is
		// 2.
		int levelFlag;

		if( isLevelD() ) 
		{
			levelFlag= 1;
		}
		else if( isLevelC() ) 
		{
			levelFlag= 2;
		}
		else if( isLevelE() ) 
		{
			levelFlag= 4;
		}
		else if( isLevelA() || isLevelB() ) 
		{
			levelFlag= 0;
		}
		else
		{
			levelFlag= -1;
		}

		return levelFlag;
	}

	public void clearSecurityLevel()
	{
		p1High = 0;
		// The low nibble of byte 2 is kept.
		bytes[2] &= 0x0f;
	}

	/**
	*  get the header bytes
	*  
	*  @return byte[] of the header bytes
	*/
	public byte[] getBytes()
	{
		return( bytes );
	}

	/** 
	*  clear byte 2 and the low six bits of byte 3
	*/
	public void clearAll()
	{
		// Bits 0x80 and 0x40 of byte 3, set by setExtended and setChained, survive this call.
		bytes[ 2 ] = 0;
		bytes[ 3 ] &= 0xc0;	 // clear last 6 bits, but keep first 2 bits
	}

	/** 
	 * Set the Extended Flag in the header
	 * @param bState
	 */
	public void setExtended( boolean bState )
	{
		if( bState )
		{
			bytes[ 3 ] |= 0x80;
		}
		else
		{
			bytes[ 3 ] &= 0x7f;
		}
	}

	/** 
	 * Set the Chaining Flag in the header
	 * @param bState
	 */
	public void setChained( boolean bState )
	{
		if( bState )
		{
			bytes[ 3 ] |= 0x40;
		}
		else
		{
			bytes[ 3 ] &= 0xBF;	 // Mask out bit 6
		}
	}
	
	/**
	 * This tests the same bit as hasFlag0x01Alt.
	 */
	public boolean hasChannelBit() 
	{
		return( ( ( bytes[ 0 ] & 0x01 ) == 1 ) );
	}

	/** 
	 * Set the flag in the header, byte 3, mask 0x20
	 * @param bState
	 */
	public void setFlag20( boolean bState )
	{
		if( bState )
		{
			bytes[ 3 ] |= 0x20;
		}
		else
		{
			bytes[ 3 ] &= 0xDF;	 // Mask out bit 5
		}
	}

	public boolean hasFlag0x80() 
	{
		// bytes[0] is negative when this bit is set. After masking, the promoted int is exactly
		// 128.
		return( ( ( bytes[ 0 ] & 0x80 ) == 128 ) );
	}

	/** 
	 * Set the flag in the header, byte 3, mask 0x10
	 * @param bState
	 */
	public void setFlag10( boolean bState )
	{
		if( bState )
		{
			bytes[ 3 ] |= 0x10;
		}
		else
		{
			bytes[ 3 ] &= 0xEF;	 // Mask out bit 4
		}
	}

	public boolean hasBit40() 
	{
		return( ( ( bytes[ 0 ] & 0x40 ) == 64 ) );
	}

	public void setClassBit80( boolean bState )
	{
		if( bState )
		{
			bytes[ 0 ] |= 0x80;
		}
		else
		{
			bytes[ 0 ] &= 0x7F;
		}
	}

	public boolean hasBit20()   
	{
		return( ( ( bytes[ 0 ] & 0x20 ) == 32 ) );
	}

	public boolean hasBit10() 
	{
		return( ( ( bytes[ 0 ] & 0x10 ) == 16 ) );
	}

	public boolean hasBit08() 
	{
		return( ( ( bytes[ 0 ] & 0x08 ) == 8 ) );
	}

	public boolean hasBit04() 
	{
		return( ( ( bytes[ 0 ] & 0x04 ) == 4 ) );
	}

	public boolean hasBit02() 
	{
		return( ( ( bytes[ 0 ] & 0x02 ) == 2 ) );
	}

	public boolean hasFlag0x01Alt() 
	{
		return( ( ( bytes[ 0 ] & 0x01 ) == 1 ) );
	}

	public boolean hasFlag1x80() 
	{
		return( ( ( bytes[ 1 ] & 0x80 ) == 128 ) );
	}

	public boolean hasFlag1x40() 
	{
		return( ( ( bytes[ 1 ] & 0x40 ) == 64 ) );
	}


	public boolean hasFlag1x20() 
	{
		return( ( ( bytes[ 1 ] & 0x20 ) == 32 ) );
	}

	public boolean hasFlag1x10() 
	{
		return( ( ( bytes[ 1 ] & 0x10 ) == 16 ) );
	}

	public boolean hasFlag2x02() 
	{
		return( ( ( bytes[ 2 ] & 0x02 ) == 2 ) );
	}

	public void clearFlag2x02() 
	{
		bytes[ 2 ] &= 0xFD;
	}

	public boolean hasFlag2x01() 
	{
		return( ( ( bytes[ 2 ] & 0x01 ) == 1 ) );
	}

	/**
	*  Returns if flag for security level A is set
	*/
	public boolean isLevelA()
	{
		return( p1High == 0x30 );
	}
	
	/**
	*  Returns if flag for security level B is set
	*/
	public boolean isLevelB()
	{
		return( p1High == 0x40 );
	}
	
	/**
	*  Returns if flag for security level C is set
	*/
	public boolean isLevelC() 
	{
		return( p1High == 0x20 );
	}
	
	/**
	*  Returns if flag for security level D is set
	*/
	public boolean isLevelD() 
	{
		return( p1High == 0x10 );
	}
	
	/**
	*  Returns if flag for security level none is set
	*/
	public boolean isLevelNone() 
	{
		return( p1High == 0x00 );
	}

	/**
	*  Returns if flag for security level E is set
	*/	
	public boolean isLevelE() 
	{
		return( p1High == 0x50 );
	}

	/**
	*  Returns if flag for security level F is set
	*/
	public boolean isLevelF() 
	{
		return( p1High == 0x60 );
	}


	public boolean hasFlag3x80() 
	{
		return( ( ( bytes[ 3 ] & 0x80 ) == 128 ) );
	}

	public boolean hasFlag3x40() 
	{
		return( ( ( bytes[ 3 ] & 0x40 ) == 64 ) );
	}
}

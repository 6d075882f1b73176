package com.bralevo.lib;

public final class StorageVolume
{
	protected StorageVolume(String p)
	{
		path = p;
	}

	public String path = "";
	public boolean failed = false;
	
	/**
	 * Unknown command bytes map to an empty string.
	 */
	static String commandName(byte b)
	{
		switch(b)
		{
		case 0x14:
			return "Read";
		case 0x13:
			return "Write";
		case 0x1a:
			return "T1";
		default:
			return "";
		}
	}
		
	/**
	 * Takes exactly two bytes; any other length returns null. A first byte of 0x61 yields 00 C0 00
	 * 00 followed by the second byte. With 0x6C, the first four bytes of prev are reused with the
	 * second byte appended, so prev needs at least four bytes there.
	 */
	public static byte[] buildPacket(byte[] bytes, int length, byte[] prev)
	{
		if(length != 2)
			return null;
		byte pcb = bytes[length-2];
		byte n = bytes[length-1];
		
		byte[] data = new byte[2];
		data[0] = pcb;
		data[1] = n;
		
		if(pcb == 0x61)
		{	
			byte[] packet = new byte[5];
			packet[1] = (byte) 0xc0;
			packet[4] = bytes[length-1];
			return packet;
		}
		else if(pcb == 0x6c)
		{
			byte[] packet = new byte[5];
			packet[0] = prev[0];
			packet[1] = prev[1];
			packet[2] = prev[2];
			packet[3] = prev[3];
			packet[4] = bytes[length-1];
			return packet;
		}
		return null;
	}
	
	public static boolean isRBlock(byte pcb)
	{
	    // Both sides are sign-extended alike, so the test holds. For example, 0x92 & 0xC0 gives
	    // 0x80, an R-block.
	    if((pcb & (byte) 0xc0) == (byte) 0x80)
			return true;
		return false;
	}
	
	public static boolean isIBlock(byte pcb)
	{
		if((pcb & (byte) 0x80) == (byte) 0x00)
			return true;
		return false;
	}
	
	/**
	 * true gives 0x40, the I-block sequence bit tested by hasSequenceFlag.
	 */
	public static byte sequenceBit(boolean n)
	{
		byte seq = n ? (byte) 0x01 : (byte) 0x00;
		return (byte) (seq << 6);
	}
	
	public static byte rBlockControl(boolean seq)
	{
		return (byte) (seq ? 0x90 : 0x80); // R(NR=1) : R (NR=0)
	}
	
	/**
	 * I-blocks test bit 0x40 and R-blocks bit 0x10; any other block type returns false.
	 */
	public static boolean hasSequenceFlag(byte pcb)
	{
		if(isIBlock(pcb))
		{
			if((pcb & (byte)0x40) == (byte)0x40)
			{
				return true;
			}
			else return false;
		}
		else if(isRBlock(pcb))
		{
			if((pcb & (byte)0x10) == (byte)0x10)
			{
				return true;
			}
			else return false;
		}
		
		return false;
	}
}

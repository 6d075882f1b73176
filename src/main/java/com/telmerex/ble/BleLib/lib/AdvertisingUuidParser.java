package com.telmerex.ble.BleLib.lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Extracts a UUID from an advertising package.
 */
public final class AdvertisingUuidParser {

	
	private ByteBuffer buffer = null;
	private int uuidOffset = 32767;
	private int uuidLength = 32767;

	/**
	 * Parses the binary advertising package
	 * 
	 * @param data The raw advertising package data
	 */
	public final void parseAdvertisement(byte data[])
	{
		// Reset so a packet without a UUID entry does not report one from an earlier parse.
		uuidOffset = 32767;
		buffer = ByteBuffer.allocateDirect(data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// The flip below makes the copy readable from position 0 to data.length; calls go through
		// Buffer to link on runtimes without covariant overrides.
		buffer.put(data);
		((Buffer) buffer).flip();
		
		// Each entry: length byte (type byte included), type byte, then the data.
		// Type 0x07 is a complete list of 128-bit uuids, type 0x00 ends the package.
		while(buffer.remaining() >= 2)
		{
			int currentLen = buffer.get() & 0xFF;
			byte entryType = buffer.get();
			int currentPos = buffer.position();
			// The length counts the type byte, so data ends len - 1 bytes after it; 02 01 06 ends
			// at 3.
			int entryEnd = currentLen + currentPos - 1;
			// Stops on a zero length or an entry running past the packet end.
			if (currentLen < 1 || entryEnd > buffer.limit())
			{
				break;
			}
			if (entryType == 0x07)
			{
				// A later 0x07 entry replaces an earlier one.
				uuidOffset = currentPos;
				uuidLength = currentLen - 1;
				((Buffer) buffer).position(entryEnd);
			}
			else if (entryType == 0x01)
			{
				((Buffer) buffer).position(entryEnd);
			}
			else if (entryType == 0x00)
			{
				break;
			}
			else
			{
				((Buffer) buffer).position(entryEnd);
			}
		}
	}
	
	/**
	 * Advise if the passed package contained a UUID
	 * 
	 * @return If a UUID was found or not
	 */
	public final boolean hasUuid()
	{
		// Only a 16 byte list, exactly one 128-bit UUID, counts.
		return uuidOffset != 32767 &&
			uuidLength == 16 &&
			buffer != null;
	}
	
	public final UUID getUuid()
	{
		if (!hasUuid())
		{
			return null;
		}
		else
		{
			// the UUID bytes are stored little endian, least significant half first
			((Buffer) buffer).position(uuidOffset);
			long lsb = buffer.getLong();
			long msb = buffer.getLong();
			return new UUID( msb, lsb );
		}
	}
}

/*
 * Writes tag-length-value records into a byte array the caller supplies. Each method starts at the
 * given offset and returns the offset just past what it wrote, so calls can be chained. A record
 * is a tag from putTag, a length from setTLVLength and then the value bytes. Nothing here checks
 * buffer bounds, so the caller must size the array.
 */
package com.calrolix.utilities;

public class TLVBuilder
{
    static public int putByteTLV(int tag, int value, byte[] buffer, int offset)
    {
        // The length is fixed at 1 and only the low eight bits of value are stored, so 0x1FF is
        // written as 0xFF.
        offset = putTag(tag, buffer, offset);
        buffer[offset++] = (byte) 1;
        buffer[offset++] = (byte) value;
        return offset;
    }

    static public int putShortTLV(int tag, int value, byte[] buffer, int offset)
    {
        offset = putTag(tag, buffer, offset);
        buffer[offset++] = (byte) 2;
        offset = ByteArray.putShortBE(value, buffer, offset);
        return offset;
    }

	public static int putTLV(int tag, byte[] value, int srcOffset, byte[] buffer, int offset, int count)
	{
        int position;
        position = putTag(tag, buffer, offset);
        position = setTLVLength(count, buffer, position);
        System.arraycopy(value, srcOffset, buffer, position, count);
        position += count;
        return position;
	}

    static public int putTLV(int tag, byte[] value, byte[] buffer, int offset)
    {
        offset = putTag(tag, buffer, offset);
        offset = setTLVLength(value.length, buffer, offset);
        System.arraycopy(value, 0, buffer, offset, value.length);
        offset += value.length;
        return offset;
    }

    static public int putTag(int tag, byte[] buffer, int offset)
    {
        // Tags above 0xFF take two bytes, high byte first, and any bits above the sixteenth are
        // dropped. A tag of 0xFF or less takes one byte.
        if (tag > 0xff) {
            buffer[offset++] = (byte) (tag >> 8);
        }
        buffer[offset++] = (byte) tag;
        return offset;
    }

    static public int setTLVLength(int length, byte[] destination, int offset)
    {
        // Lengths under 0x80 take one byte. Longer ones get a 0x8n prefix telling how many bytes
        // follow: 200 gives 0x81 0xC8, and 0x9000 gives 0x83 0x00 0x90 0x00.
        if (length < 0x80) {
            destination[offset++] = (byte) length;
        } else if (length < 0x100) {
            destination[offset++] = (byte) 0x81;
            destination[offset++] = (byte) length;
        } else if (length < 0x8000) {
            destination[offset++] = (byte) 0x82;
            destination[offset++] = (byte) (length >> 8);
            destination[offset++] = (byte) length;
        } else if (length < 0x10000) {
        	// 3 byte form for large.
        	destination[offset++] = (byte) 0x83;
        	destination[offset++] = (byte) (length >> 16);
            destination[offset++] = (byte) (length >> 8);
            destination[offset++] = (byte) length;
        } else {
        	destination[offset++] = (byte) 0x84;
        	destination[offset++] = (byte) (length >> 24);
        	destination[offset++] = (byte) (length >> 16);
            destination[offset++] = (byte) (length >> 8);
            destination[offset++] = (byte) length;
        }
        return offset;
    }
}

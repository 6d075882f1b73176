/*
 * Walks a run of tag-length-value records and hands each one to the subclass's parseTag, passing
 * the tag, the value length and the value's offset. parseTLV(bytes, offset) first reads a length
 * prefix for the whole run, then parseTLV(bytes, offset, length) loops over the records inside it.
 * Each length it reads is checked against the array before use. The length decoding mirrors the
 * forms TLVBuilder.setTLVLength writes.
 */
package com.calrolix.utilities;

public abstract class TLVParser
{
    public int getTLVLength(byte[] bytes, int offset)
    {
    	int length = bytes[offset] & 0xff;
    	if (length >= 0x80) {
    		if (length == 0x81) {
    			length = 0xff & bytes[offset + 1];
    		} else if (length == 0x82) {
    			length = ByteArray.getShortBE(bytes, offset + 1);
    		} else if (length == 0x83) {
    			length = ByteArray.getShortBE(bytes, offset + 1) << 8 | (bytes[offset + 3] & 0xff);
    		} else if (length == 0x84) {
    			length = ByteArray.getShortBE(bytes, offset + 1) << 16 | ByteArray.getShortBE(bytes, offset + 3);
    		}
    	}
        return length;
    }

    /**
     * Gives the size of the length field that setTLVLength would write, using the same thresholds;
     * for example, 0x9000 needs 4 bytes.
     */
    public int getTLVLengthLength(int length)
    {
    	return (length < 0x80 ? 1 : 
    		(length < 0x100 ? 2 :
    			(length < 0x8000 ? 3 :
    				(length < 0x10000 ? 4 : 5))));
    }

    public int getTLVLengthLength(byte[] bytes, int offset)
    {
    	int length = 1;
    	int tlvLength = bytes[offset] & 0xff;
    	if (tlvLength >= 0x80) {
    		if (tlvLength == 0x81) {
    			length = 2;
    		} else if (tlvLength == 0x82) {
    			length = 3;
    		} else if (tlvLength == 0x83) {
    			length = 4;
    		} else if (tlvLength == 0x84) {
    			length = 5;
    		}
    	}
        return length;
    }

    public void parseTLV(byte[] bytes, int offset)
    {
    	int length = getTLVLength(bytes, offset);
        offset += getTLVLengthLength(bytes, offset);
        checkTLVLength(bytes, offset, length);
        parseTLV(bytes, offset, length);
    }

    private static void checkTLVLength(byte[] bytes, int offset, int length)
    {
        // Written as length > bytes.length - offset rather than offset + length > bytes.length, so
        // a large length cannot overflow int and slip past the check. With 10 bytes, offset 8 and
        // length 3 it throws.
        if (length < 0 || offset < 0 || offset > bytes.length || length > bytes.length - offset) {
            throw new IllegalArgumentException("Illegal TLV length.");
        }
    }

    public void parseTLV(byte[] bytes, int offset, int length)
    {
        checkTLVLength(bytes, offset, length);
        int end = offset + length;
        while (offset < end) {
            // Read tag.
            int tag = 0xff & bytes[offset];
            // When the low five bits are all set, the tag takes two bytes, read as one big-endian
            // value, which matches the two-byte form from putTag.
            if ((tag & 0x1f) == 0x1f) {
                tag = ByteArray.getShortBE(bytes, offset);
                offset += 2;
            } else {
                offset += 1;
            }
            length = getTLVLength(bytes, offset);
            offset += getTLVLengthLength(bytes, offset);
            checkTLVLength(bytes, offset, length);
            parseTag(tag, length, bytes, offset);
            // Steps past the value so the loop moves on to the next record whatever parseTag did.
            offset += length;
        }
    }

    public abstract void parseTag(int tag, int length, byte[] bytes, int offset);

}

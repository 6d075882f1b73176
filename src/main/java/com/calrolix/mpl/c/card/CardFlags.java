/*
 * Keeps a private six-byte copy of a record's status flags and answers questions about it by
 * masking single bytes. fromBytes is the only way to create one. It returns null instead of
 * throwing when fewer than six bytes remain after the offset, so callers must check for null. Byte
 * 0 holds two 2-bit fields and byte 2 two nibbles, while every other read tests one bit.
 */
package com.calrolix.mpl.c.card;

/**
 * Six bytes of status flags stored with a transaction record.
 */
public class CardFlags
{
    /**
     * These are the values of the two-bit field returned by getCategory; that field can also hold
     * 3, which has no constant.
     */
    public static final int CATEGORY_ZERO = 0;
    public static final int CATEGORY_ONE = 1;
    public static final int CATEGORY_TWO = 2;

    private byte[] data;

    private CardFlags(byte[] data)
    {
        this.data = data;
    }

    public static final CardFlags fromBytes(byte[] data, int offset)
    {
        byte[] b = new byte[6];
        CardFlags result;
        // Example: offset 14 in a 20-byte array passes, since 14 + 6 = 20, while offset 15 returns
        // null.
        if (offset + 6 > data.length) {
            result = null;
        } else {
            System.arraycopy(data, offset, b, 0, b.length);
            result = new CardFlags(b);
        }

        return result;
    }

    public boolean isNotReady()
    {
        // The sense is inverted: this is true when bit 3 of byte 5 is clear.
        return (data[5] & 0x08) == 0;
    }

    public boolean isByte5Bit1Set()
    {
        return (data[5] & 0x02) != 0;
    }

    public boolean isByte5Bit0Set()
    {
        return (data[5] & 0x01) != 0;
    }

    public int getCategory()
    {
        // Masking before the shift keeps the result in 0..3 despite sign extension; for data[0] =
        // 0x25, 0x25 & 0x30 = 0x20, which shifts to 2.
        return (data[0] & 0x30) >> 4;
    }

    public int getByte0HighBits()
    {
        // For byte 0xC5, which is negative as a Java byte, the mask drops the sign-extended bits,
        // so 0xC0 >> 6 gives 3.
        return (data[0] & 0xC0) >> 6;
    }

    public boolean isByte0Bit0Set()
    {
        return (data[0] & 0x01) != 0;
    }

    public boolean isByte1Bit6Set()
    {
        return (data[1] & 0x40) != 0;
    }

    public boolean isByte1Bit4Set()
    {
        return (data[1] & 0x10) != 0;
    }

    public boolean isByte1Bit3Set()
    {
        return (data[1] & 0x08) != 0;
    }

    public boolean isByte1Bit2Set()
    {
        return (data[1] & 0x04) != 0;
    }

    public int getByte2HighNibble()
    {
        // The result is 0..15; for 0xA7 the high nibble is 10 and getByte2LowNibble returns 7.
        return (data[2] & 0xF0) >> 4;
    }

    public int getByte2LowNibble()
    {
        return data[2] & 0x0F;
    }

    public boolean isByte3Bit7Set()
    {
        return (data[3] & 0x80) != 0;
    }

    public boolean isByte3Bit3Set()
    {
        return (data[3] & 0x08) != 0;
    }

    public boolean isByte3Bit2Set()
    {
        return (data[3] & 0x04) != 0;
    }

    public boolean isByte3Bit1Set()
    {
        return (data[3] & 0x02) != 0;
    }

    public boolean isByte3Bit0Set()
    {
        return (data[3] & 0x01) != 0;
    }

    public boolean isByte4Bit7Set()
    {
        return (data[4] & 0x80) != 0;
    }

    public boolean isByte4Bit6Set()
    {
        return (data[4] & 0x40) != 0;
    }

    public boolean isByte4Bit5Set()
    {
        return (data[4] & 0x20) != 0;
    }

    public boolean isByte4Bit4Set()
    {
        return (data[4] & 0x10) != 0;
    }

    public boolean isByte4Bit3Set()
    {
        return (data[4] & 0x08) != 0;
    }

    public boolean isByte4Bit2Set()
    {
        return (data[4] & 0x04) != 0;
    }

    public boolean isByte4Bit1Set()
    {
        return (data[4] & 0x02) != 0;
    }

    public boolean isByte4Bit0Set()
    {
        return (data[4] & 0x01) != 0;
    }

    public boolean isByte5Bit7Set()
    {
        return (data[5] & 0x80) != 0;
    }

    public boolean isByte5Bit6Set()
    {
        return (data[5] & 0x40) != 0;
    }

    public boolean isByte5Bit5Set()
    {
        return (data[5] & 0x20) != 0;
    }

    public boolean isByte5Bit4Set()
    {
        return (data[5] & 0x10) != 0;
    }
}

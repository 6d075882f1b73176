/*
 * Keeps a private 13-byte copy of transaction details and decodes fields at fixed offsets. Byte 0
 * is the kind, bytes 1–2 a big-endian currency code, bytes 3–8 a BCD amount, byte 9 a counter,
 * byte 10 a result code, and bytes 11 and 12 two flags. fromBytes returns null when fewer than 13
 * bytes remain after the offset.
 */
package com.calrolix.mpl.c.card;

import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

/**
 * Details of a transaction, 13 bytes.
 */
public class TransactionData
{
    public static final int KIND_ZERO        = 0x00;
    public static final int KIND_ONE         = 0x01;
    public static final int KIND_TWO         = 0x02;
    public static final int KIND_THREE       = 0x03;
    public static final int KIND_SEVENTEEN   = 0x11;
    public static final int KIND_NINETEEN    = 0x13;

    public static final int MODE_NONE = 0;
    public static final int MODE_ONLINE = 1;
    public static final int MODE_OFFLINE = 2;

    private byte[] data;

    private TransactionData(byte[] data)
    {
        this.data = data;
    }

    public static final TransactionData fromBytes(byte[] data, int offset)
    {
        TransactionData result;
        if (offset + 13 > data.length) {
            result = null;
        } else {
            byte[] b = new byte[13];
            System.arraycopy(data, offset, b, 0, b.length);
            result = new TransactionData(b);
        }

        return result;
    }

    public int getKind()
    {
        // The byte is sign-extended, so a byte of 0x80 or more gives a negative value that matches
        // no kind constant.
        return data[0];
    }

    final Currency getCurrency()
    {
        return Currency.toCurrency(ByteArray.getShortBE(data, 1));
    }

    final long getAmount()
    {
        return Bcd.bcdToLong(data, 3, 6);
    }

    public int getCounter()
    {
        // Masked to 0..255, unlike getResultCode, which keeps the sign.
        return data[9] & 0x00FF;
    }
    
    public boolean isCounterSpecial()
    {
        return data[9] == 0x02;
    }
    
    public int getResultCode()
    {
        return data[10];
    }

    public boolean isApproved()
    {
        // These are exact-value tests: a result byte of 0x03 is neither approved nor declined.
        return data[10] == 0x01;
    }

    public boolean isDeclined()
    {
        return data[10] == 0x02;
    }

    public boolean isFlagA()
    {
        return data[11] == 0x01;
    }
    
    public boolean isFlagB()
    {
        return data[12] == 0x01;
    }
}

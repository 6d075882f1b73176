/*
 * Validates and wraps a 17-byte identity reply. Byte 0 is a version that must be zero, bytes 1 to
 * 3 carry capability bits tested one at a time, and the 13 bytes from offset 4 are parsed once
 * into TransactionData. fromBytes is the only way in and throws SeConnectionException for a wrong
 * length or a non-zero version, so every instance has exactly 17 bytes and non-null details.
 */
package com.calrolix.mpl.c.card;

import com.calrolix.secureelement.SeConnectionException;

public class CardIdentity
{
    private byte[] data;
    private TransactionData details = null;
    /**
     * This is four header bytes plus the 13 bytes TransactionData needs, so the parse at offset 4
     * ends exactly at the end of the array.
     */
    private static int DATA_LENGTH = 17;

    private CardIdentity(byte[] data)
    {
        // The caller's array is kept without copying, while details holds its own copy of bytes 4
        // to 16.
        this.data = data;
        details = TransactionData.fromBytes(data, 4);
    }

    public static final CardIdentity fromBytes(byte[] data) throws SeConnectionException
    {
       if (data.length != DATA_LENGTH) {
           throw new SeConnectionException(null, "Invalid MCII data returned."); 
       }
       if (data[0] != (byte)0x00) {
           throw new SeConnectionException(null, "Invalid MCII data returned."); 
       }

       return new CardIdentity(data);
    }

    public int getVersion()
    {
        // This is always 0 for instances built through fromBytes.
        return data[0] & 0xFF;
    }

    public boolean hasCapabilityA()
    {
        return (data[1] & 0x40) != 0;
    }

    public boolean hasCapabilityB()
    {
        return (data[1] & 0x20) != 0;
    }

    public boolean hasCapabilityC()
    {
        return (data[1] & 0x10) != 0;
    }

    public boolean hasCapabilityD()
    {
        return (data[1] & 0x08) != 0;
    }

    public boolean hasCapabilityE()
    {
        return (data[1] & 0x04) != 0;
    }

    public boolean hasCapabilityF()
    {
        return (data[1] & 0x02) != 0;
    }

    public boolean hasCapabilityG()
    {
        return (data[1] & 0x01) != 0;
    }

    public boolean hasCapabilityH()
    {
        return (data[2] & 0x80) != 0;
    }

    public boolean hasCapabilityI()
    {
        return (data[2] & 0x40) != 0;
    }

    public boolean hasCapabilityJ()
    {
        return (data[2] & 0x20) != 0;
    }

    public boolean hasCapabilityK()
    {
        return (data[2] & 0x10) != 0;
    }

    public boolean hasCapabilityL()
    {
        return (data[2] & 0x08) != 0;
    }

    public boolean hasCapabilityM()
    {
        return (data[2] & 0x04) != 0;
    }

    public boolean hasCapabilityN()
    {
        return (data[3] & 0x80) != 0;
    }

    public boolean hasCapabilityO()
    {
        return (data[3] & 0x40) != 0;
    }

    public boolean hasCapabilityP()
    {
        return (data[3] & 0x20) != 0;
    }

    public boolean hasCapabilityQ()
    {
        return (data[3] & 0x10) != 0;
    }

    public boolean hasCapabilityR()
    {
        return (data[3] & 0x08) != 0;
    }

    public boolean hasCapabilityS()
    {
        return (data[3] & 0x04) != 0;
    }

    public TransactionData getDetails()
    {
        return details;
    }

    public int getDataOffset()
    {
        // The result is only 6 or 0: 6 when byte 1 bit 2 (capability E) is set.
        return hasCapabilityE() ? 6 : 0;
    }
}

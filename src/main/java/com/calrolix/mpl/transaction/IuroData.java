package com.calrolix.mpl.transaction;

/**
 * Holds the IURO bytes and reads their flags and values.
 */
public class IuroData {

    private byte[] data = null;

    /**
     * Needs at least four bytes. The copy keeps later changes to the caller's array out.
     */
    public IuroData(final byte[] tdata) {

        if (tdata != null && tdata.length >= 4) {
            data = new byte[tdata.length];
            System.arraycopy(tdata, 0, data, 0, tdata.length);
        } else {
            throw new RuntimeException(
                    "Invalid IURO bytes set in Constructor");
        }
    }

    /**
     * Bytes are numbered from 1 and bits from 1 at the least significant end, so byte 1 bit 7 is
     * mask 0x40 of data[0].
     */
    public boolean isByte1Bit7Set() {
        if ((data[0] & 0x40) != 0) {
            return true;
        }
        return false;
    }

    public boolean isByte1Bit6Set() {
        if ((data[0] & 0x20) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte1Bit5Set() {
        if ((data[0] & 0x10) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte1Bit4Set() {
        if ((data[0] & 0x08) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte1Bit3Set() {
        if ((data[0] & 0x04) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte1Bit2Set() {
        if ((data[0] & 0x02) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte1Bit1Set() {
        if ((data[0] & 0x01) != 0) {
            return true;
        }

        return false;
    }

    public boolean isByte2Bit8Set() {
        if ((data[1] & 0x80) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 to 7 when the top bit is set, otherwise 0 to 49: 0x35 gives 3 * 7 = 21, while 0xB5
     * gives 3.
     */
    public int getScaledValue() {
        /* value held in bits 5 to 7 of the third byte */
        int btc = (data[2] & 0x70) >> 4;

        /* without the top bit of the third byte the value is multiplied by 7 */
        if (((data[2] & 0x80) == 0)) {
            btc = btc * 7;
        }

        return btc;
    }

    /**
     * The six bytes from offset 4 when the data is ten bytes long, otherwise
     * six zero bytes.
     * 
     * @return the six bytes
     */
    public byte[] getTrailingBytes() {
        byte[] returnArr = new byte[6];

        if (data != null && data.length == 10) {
            System.arraycopy(data, 4, returnArr, 0, 6);
        }

        return returnArr;
    }

}

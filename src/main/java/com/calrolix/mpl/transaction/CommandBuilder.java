/*
 * Accumulates the fields of a fixed-layout binary command through setters and serialises them with
 * build into a 31-byte array. Each field starts as zero bytes, and flags starts at zero, so build
 * can be called after any subset of setters. build writes a 0x83 tag and a length byte, then PAN,
 * amount, code, date-time, currency, sequence number, flags and auth code back to back.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

public class CommandBuilder {

    private byte[] pan = new byte[6];
    private byte[] amount = { 0, 0, 0, 0, 0, 0 };
    private byte[] code = new byte[2];
    private byte[] dateTime = { 0, 0, 0, 0, 0 };
    private byte[] currencyCode = new byte[2];
    private byte[] sequenceNumber = new byte[3];
    private byte flags = 0;
    private byte[] authCode = new byte[4];

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    /**
     * Packs the number into six bytes via Bcd.longToBcd. setPanBytes, by contrast, copies an array
     * of any length as given.
     */
    public void setPan(long pan) {
        this.pan = Bcd.longToBcd(pan, 6);
    }

    /**
     * Writes the currency code big-endian into the existing two-byte field, whereas
     * setCurrencyCode replaces the array itself.
     */
    public void setCurrency(Currency curr) {
        ByteArray.putShortBE(curr.getCode(), currencyCode, 0);
    }

    public void setPanBytes(byte[] pan) {
        this.pan = new byte[pan.length];
        System.arraycopy(pan, 0, this.pan, 0, pan.length);
    }

    /**
     * Copies exactly three bytes from source starting at i, so source must hold at least i+3 bytes
     * or arraycopy throws.
     */
    public void setSequenceNumber(byte source[], int i) {
        System.arraycopy(source, i, sequenceNumber, 0,
                sequenceNumber.length);
    }

    public byte[] build() {
        // The size 31 fits the default field lengths: 2 + 6 + 6 + 2 + 5 + 2 + 3 + 1 + 4. Arrays
        // set to other lengths shift every later field, and a total above 31 makes arraycopy
        // throw.
        byte ret[] = new byte[31];

        int off = 0;

        ret[off++] = (byte) 0x83;

        ret[off++] = 0x00; // Placeholder for the length byte

        System.arraycopy(pan, 0, ret, off, pan.length);
        off += pan.length;

        System.arraycopy(amount, 0, ret, off, amount.length);
        off += amount.length;

        System.arraycopy(code, 0, ret, off, code.length);
        off += code.length;

        System.arraycopy(dateTime, 0, ret, off, dateTime.length);
        off += dateTime.length;

        System.arraycopy(currencyCode, 0, ret, off, currencyCode.length);
        off += currencyCode.length;

        System.arraycopy(sequenceNumber, 0, ret, off,
                sequenceNumber.length);
        off += sequenceNumber.length;

        ret[off++] = flags;

        System.arraycopy(authCode, 0, ret, off, authCode.length);

        // The length counts the bytes after the tag and length byte. With default sizes, off is 27
        // after flags, so 27 + 4 - 2 gives 29, which is 31 minus 2.
        ret[1] = (byte) ((off + authCode.length - 1) - 1);
        return ret;
    }

    public void setAmount(long amt) {
        amount = Bcd.longToBcd(amt, 6);
    }

    public void setCode(byte[] code) {
        this.code = new byte[code.length];
        System.arraycopy(code, 0, this.code, 0, code.length);
    }

    /**
     * Copies exactly four bytes from source starting at i, so source must hold at least i+4 bytes.
     */
    public void setAuthCode(byte source[], int i) {
        System.arraycopy(source, i, this.authCode, 0, authCode.length);
    }

    public void setDateTime(byte[] dateTime) {
        this.dateTime = new byte[dateTime.length];
        System.arraycopy(dateTime, 0, this.dateTime, 0, dateTime.length);
    }

    public void setCurrencyCode(byte[] code) {
        this.currencyCode = new byte[code.length];
        System.arraycopy(code, 0, this.currencyCode, 0, code.length);
    }
}

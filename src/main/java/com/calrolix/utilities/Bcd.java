package com.calrolix.utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * This class provides some utilities for dealing with BCD (Binary Coded Decimal)
 * numbers.  It currently has methods to convert between BCD and Strings,
 * between BCD and numbers, and for dealing with date encoding with BCD.
 */
public class Bcd
{
	/**
	 * Converts a byte value to BCD.
	 * The digits will be in the high and low nibble respectively.  This method can only
	 * convert numbers that will fit into values from 99 to 0.  0x63 - 0x00
	 * Any higher number will throw and IllegalArgumentException.
	 */
	public static final byte byteToBcd(int bValue)
	{
		// Example: 47 gives 0x47, with 4 in the high nibble and 7 in the low nibble.
		if (bValue > 99) {
			throw new IllegalArgumentException("Illegal BCD value.");
		}

		return (byte)(((bValue / 10) << 4) + (bValue % 10));
	}
	/**
	 * Converts a two digit BCD byte (tens in the high nibble, units in the
	 * low nibble) to its value.
	 */
	public static final byte bcdToByte(int bcdValue)
	{
		// The mask after the shift keeps a sign-extended byte to one nibble. For example, 0x93
		// passed as the byte -109 still yields a high nibble of 9.
		int nHigh = (bcdValue >> 4) & 0xF;
		if (nHigh > 9) {
			throw new IllegalArgumentException("Illegal BCD value.");
		}

		nHigh = nHigh * 10;

		int nLow = (bcdValue) & 0xF;
		if (nLow > 9) {
			throw new IllegalArgumentException("Illegal BCD value.");
		}

		return (byte)(nHigh + nLow);
	}
	/**
	 * This method returns a long number based on the bcd argument.
	 * The returned long is be equal to the same digits but interpreted as BCD.
	 * This means reading the byte array, first removing the most significant
	 * nibble of the first byte, then the least significant nibble of the
	 * first byte, then the most significant nibble of the second byte, 
	 * ...
	 * Returns -1 if length is zero.
	 * @param length Number of bytes to read from bcd, not number of nibbles.
	 */
	public static final long bcdToLong(byte[] bcd, int offset, int length)
	{
		long decimal = 0;
		// -1 lets a caller tell an empty field from a field of zeros, which returns 0.
		if (length == 0) {
			return -1;
		}

		for (int nByteCount = 0; nByteCount < length; nByteCount++) {
			// Each byte holds two decimal digits, so the running value is scaled by 100. For
			// example, {0x12, 0x34} gives 1234. More than 9 bytes can exceed the range of a long.
			decimal =
				100*decimal +
				10*((bcd[offset + nByteCount] >> 4) & 0xF) +
				(bcd[offset + nByteCount] & 0xF);
		}

		return decimal;
	}
	/**
	 * Reads a three byte BCD date and converts it to a Date.
	 * The first byte is the year since 2000 AD in BCD.  7 would mean 2007 AD.
	 * The next byte is the month of the year in BCD.  The third is the day
	 * of the month.
	 */
	public static final Date bcdToDate(byte[] bcd, int offset)
	{
		int nYear = 2000 + Bcd.bcdToByte(bcd[offset++]);
		// Calendar months are zero based, so a BCD month of 0x01 becomes 0.
		int nMonth = Bcd.bcdToByte(bcd[offset++]) - 1;
		byte nDay = Bcd.bcdToByte(bcd[offset++]);

		Calendar cal = Calendar.getInstance();
		// Starting from a fixed instant rather than now makes the time-of-day fields the same on
		// every call. Equal BCD dates therefore give equal Date values.
		cal.setTime(new Date(0));
		cal.set(Calendar.YEAR, nYear);
		cal.set(Calendar.MONTH, nMonth);
		cal.set(Calendar.DATE, nDay);

		return cal.getTime();
	}

	/**
	 * Writes the date as three BCD bytes (year since 2000, month, day) using the default time
	 * zone. Returns the offset just past them.
	 */
	public static final int dateToBcd(Date date, byte[] bcd, int offset)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// The year is stored as an offset from 2000. Years after 2099 make byteToBcd throw.
		bcd[offset++] = Bcd.byteToBcd(cal.get(Calendar.YEAR) - 2000);
		bcd[offset++] = Bcd.byteToBcd(cal.get(Calendar.MONTH) + 1);
		bcd[offset++] = Bcd.byteToBcd(cal.get(Calendar.DATE));

		return offset;
	}
	/**
	 * Take a BCD byte array and turn it back into digits.
	 * Each nibble in the byte array represents one digit 0-9.  Nice and easy.
	 * I will go from the lowest address to the highest.  Nibbles with a value
	 * of 0xF are ignored.
	 */
	public static String bcdToString(byte[] bcd, int offset, int length)
	{
		int digitCount = length * 2;
		// A trailing 0xF nibble pads an odd number of digits.
		byte[] digits = new byte[(bcd[offset + length - 1] & 0x0F) == 0x0F ? digitCount - 1 : digitCount];
		int digitIndex = 0;
		for (int index = 0; index < length; index++) {
			int bcdByte = bcd[offset++] & 0xFF;
			// Take the most significant nibble and add the ASCII zero digit.
			digits[digitIndex++] = (byte)((bcdByte / 0x10) + '0');
			if ((bcdByte % 0x10) != 0x0F) {
				// Take the least significant nibble and add the
				// ASCII zero digit.
				digits[digitIndex++] = (byte)((bcdByte % 0x10) + '0');
			}
		}
		return new String(digits);
	}
	/**
	 * Take a BCD byte array and turn it back into digits.
	 * The byte at offset holds the number of BCD bytes that follow it.
	 */
	public static String bcdToString(byte[] bcd, int offset)
	{
		// The count is in bytes, not digits.
		int cnt = bcd[offset++];
		return bcdToString(bcd, offset, cnt);
	}

	public static String bcdToString(byte[] bcd)
	{
		return bcdToString(bcd, 0, bcd.length);
	}
	/**
	 * Turn a string of digits into BCD.
	 * Each nibble in the byte array represents one digit 0-9.
	 * An odd number of digits is either preceded by a byte holding the leading
	 * digit alone, or followed by a byte whose low nibble is 0xF.
	 *
	 * Assume there is no parity or check digit in the string
	 */
	public static int stringToBcd(String digits, byte[] result, int offset, 
								  boolean fIsLeadingDigit)
	{
		int resultIndex = offset;
		int charIndex = 0;
		int digitCount = digits.length();

		// If we have an odd number, store an extra digit at the beginning.
		if ((digitCount & 0x1) == 1 && fIsLeadingDigit) {
			// The leading digit gets a byte of its own with a zero high nibble. For example, "123"
			// gives 0x01 0x23.
			result[resultIndex++] = (byte)(digits.charAt(charIndex++) - '0');	// Assume valid.
		}
		for (int pairIndex = 0; pairIndex < (digitCount >> 1); pairIndex++) {
			byte high = (byte)((digits.charAt(charIndex++) - '0') << 4);
			result[resultIndex++] = (byte)((byte)(digits.charAt(charIndex++) - '0') | high);	// Assume valid.
		}
		// In this case fill in the last byte with an F for a single digit.
		if ((digitCount & 0x1) == 1 && !fIsLeadingDigit) {
			// With trailing padding, "123" gives 0x12 0x3F. The return value is the offset after
			// the last byte written.
			result[resultIndex++] = (byte)((byte)((digits.charAt(charIndex) - '0') << 4) | 0x0F);	// Assume valid.
		}

		return resultIndex;
	}

	/**
     * Returns the value as a BCD array of the given number of bytes.
     *
     * @param value
     * @param length Number of bytes in the result.
     */
    public static final byte[] longToBcd(long value, int length) {
    	byte[] bcd = new byte[length];
        length = length - 1;
        for ( ; length >= 0; length--) {
            // Fills from the last byte backwards, so the low digits land at the end. For example,
            // 1234 with length 3 gives 0x00 0x12 0x34. Digits beyond length*2 are dropped.
            int bcdByte = ((int) (value % 10)) | ((int) (value % 100 / 10) << 4);
            bcd[length] = (byte) bcdByte;
            value = value / 100;
        }
        return bcd;
    }

	public static byte[] getTodaysDate()
	{
		byte[] buffer = new byte[3];
		Bcd.dateToBcd(new Date(), buffer, 0);
		return buffer;
	}
}

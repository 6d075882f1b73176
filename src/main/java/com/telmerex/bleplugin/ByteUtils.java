/*
 * Static byte helpers: big-endian hex and integer conversions, MD5 hashing and Base64 text output.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {
	private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Reads the first four decoded bytes as a big-endian int, e.g. "0000012A" gives 298; strings
	 * with fewer than eight hex digits give 0.
	 */
	public static int hexToInt(String hex) {

		byte[] bytes = hexToBytes(hex);

		int value = 0;
		if (bytes.length >= 4)
			value = (((bytes[0] << 24) | ((bytes[1] & 0xFF) << 16)) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
		return value;
	}
	
	public static String toHex(byte[] value)
	{
		// Two uppercase hex characters per byte, high nibble first: {0x0A, 0xFF} becomes "0AFF".
		char[] buffer = new char[value.length << 1];

		for (int i = 0; i < value.length; ++i) {
			int v = value[i] & 0xFF;
			buffer[i << 1] = HEX_DIGITS[v >>> 4];
			buffer[(i << 1) + 1] = HEX_DIGITS[v & 15];
		}

		return new String(buffer);
	}

	/**
	 * Big-endian over the first four bytes; an array with fewer than four throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int bytesToInt(byte[] value)
	{
		return ((value[3] & 255) | ((value[2] & 255) << 8)) | ((value[1] & 255) << 16) | ((value[0] & 255) << 24);
	}
	
	/**
	 * Expects an even number of hex digits, two per byte with the high nibble first, e.g. "1F"
	 * gives 0x1F.
	 */
	public static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];

		for(int i = 0; i < hex.length(); i += 2)
		{
		    bytes[i / 2] =(byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));
		}
		return bytes;
	}

	public static short bytesToShort(byte[] value)
	{
		return  (short)((value[1] & 255) | ((value[0] & 255) << 8));
	}

	public static byte[] md5(byte[] value)
	{
		MessageDigest md = null;

		try	{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e){
			// The checked exception is rethrown as BleException code -200, so callers need no
			// throws clause.
			throw new BleException(-200, "Unable to create MD5: " + e.getMessage());
		}
		md.update(value);
		return md.digest();
	}

	public static String toBase64(byte[] value) {
		return Base64.encodeToString(value, Base64.DEFAULT);
	}

}

package com.calrolix.utilities;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility class to handle hex Strings, byte arrays and byte array operations.
 */
public class ByteArray {
  /**
   * Converts a hexidecimal string into it's byte representation.
   * @param hex input hexidecimal string
   * @return byte array of binary data represented by input hexidecimal string
   */
  public static byte[] hexStrToBytes(String hex) {
    int length = hex.length();
    byte[] chars = hex.getBytes();
    // Odd-length input gets an extra byte, and the first character fills it alone as the low
    // nibble. For example, "ABC" gives {0x0A, 0xBC}.
    byte[] bytes = new byte[length / 2 + length % 2];
    int pos = 0;
    int cnt = length % 2;
    for (int i = 0; i < length; i++) {
      byte b = 0;
      // Any character other than 0-9, a-f or A-F, such as a space, is read as digit 0 and still
      // takes a nibble position.
      if (chars[i] >= 0x30 && chars[i] <= 0x39) {
        b = (byte) (chars[i] - 0x30);
      } else if (chars[i] >= 0x61 && chars[i] <= 0x66) {
        b = (byte) (chars[i] - 0x61 + 10);
      } else if (chars[i] >= 0x41 && chars[i] <= 0x46) {
        b = (byte) (chars[i] - 0x41 + 10);
      }
      // cnt starts at length % 2, so digits pair up from the end of the string: the odd position
      // completes a byte, and the even one starts the next.
      if (cnt % 2 == 1) {
        bytes[pos] = (byte) ((bytes[pos] << 4) | b);
        pos += 1;
      } else {
        bytes[pos] = b;
      }
      cnt++;
    }
    return bytes;
  }

  /**
   * Converts a byte array into the hex string representation.
   * 
   * @param bytes byte array to convert
   * @param seperator The string used to seperate the bytes in the string.
   * @return byte array as a string of hexadecimal numbers with the separator
   *         between each number. Leading 0s are supplied if necessary so that
   *         each represented byte contains two hexadecimal digits.
   */
  public static final String bytesToHexString(byte[] bytes, String seperator) {
    return bytesToHexString(bytes, 0, bytes.length, seperator);
  }

  /**
   * This form uses a single space as the separator.
   */
  public static final String bytesToHexString(byte[] bytes) {
    return bytesToHexString(bytes, 0, bytes.length, " ");
  }

  /**
   * Converts part of a byte array into the hex string representation.
   * 
   * @param bytes byte array containing data to convert to hex string
   * @param off byte offset into byte array
   * @param len number of bytes from byte array to convert
   * @param seperator The string used to seperate the bytes in the string.
   * @return byte array as a string of hexadecimal numbers with the separator
   *         between each number. Leading 0s are supplied if necessary so that
   *         each represented byte contains two hexadecimal digits.
   */
  public static final String bytesToHexString(byte[] bytes, int off, int len,
      String seperator) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < len; i++) {
      // Masking with 0xFF stops negative bytes from sign-extending, so 0xFE prints as "FE".
      // One-digit values get a leading 0.
      String hex = Integer.toHexString(bytes[off + i] & 0xFF).toUpperCase();
      if (hex.length() == 1) buf.append("0");
      buf.append(hex);
      // The separator goes between bytes, never after the last one.
      if (i < len - 1) buf.append(seperator);
    }
    return buf.toString();
  }

  /**
   * Gets a 2-byte short (big-endian) starting at the specified index in the
   * specified byte[].
   * 
   * @param aBuffer
   *          a byte[]
   * @param anOffset
   *          the index from which to read a short
   * @return a 2-byte short (big-endian)
   */
  public static final int getShortBE(byte[] aBuffer, int anOffset) {
    // Masking after the shift keeps the result unsigned, from 0 to 65535; for example, {0xFF,
    // 0xFE} gives 65534.
    return ((int) (aBuffer[anOffset++] << 8) & 0xff00)
        + ((int) aBuffer[anOffset] & 0xff);
  }

  /**
   * Puts a 2-byte integer into the specified byte[].
   * 
   * @param aShort
   *          a short integer value
   * @param aDest
   *          a byte[] into which integer is placed
   * @param anOffset
   *          an offset into the byte[]
   * @return the next offset into the byte[]
   */
  public static final int putShortBE(int aShort, byte[] aDest, int anOffset) {
    // Only the low 16 bits of aShort are written, high byte first.
    aDest[anOffset++] = (byte) (aShort >> 8);
    aDest[anOffset++] = (byte) aShort;
    return anOffset;
  }

  /**
   * Returns a long value from the specified byte[].
   * 
   * @param val
   *          the byte[] from which to return a long
   * @param offset
   *          the offset within the byte[]
   * @param count
   *          the size of the long
   * @return a long value
   */
  public static long getLongBE(byte[] val, int offset, int count) {
    // count bytes are read most significant first, so {0x01, 0x02} with count 2 gives 258. With
    // more than 8 bytes, the leading ones are shifted out.
    long result = 0L;
    for (int i = 0; i < count; i++) {
      result = (result << 8) + ((long) val[offset + i] & 0xff);
    }
    return result;
  }

  /**
   * Put a 4-byte integer into the specified byte[].
   * 
   * @param val
   *          value to be added
   * @param ary
   *          the byte[] into which a value is stored
   * @param offset
   *          the offset within the byte[]
   */
  public static void putIntBE(int val, byte[] ary, int offset) {
    // This writes exactly 4 bytes, most significant first: 0x01020304 becomes {0x01, 0x02, 0x03,
    // 0x04}.
    for (int i = 0, shift = 24; i < 4; i++) {
      ary[offset++] = (byte) (val >> shift);
      shift -= 8;
    }
  }

  /**
   * Returns an integer from the specified byte[].
   * 
   * @param val
   *          the byte[] from which to return an integer
   * @param offset
   *          the offset within the byte[]
   * @param count
   *          the size of the integer
   * @return an integer value
   */
  public static int getIntBE(byte[] val, int offset, int count) {
    // With count 4 and a first byte of 0x80 or more, the result is negative. With more than 4
    // bytes, the leading ones are shifted out.
    int result = 0;
    for (int i = 0; i < count; i++) {
      result = (result << 8) + ((int) val[offset + i] & 0xff);
    }
    return result;
  }

  /**
   * Put a 8-byte long into the specified byte[].
   * 
   * @param val
   *          the long value
   * @param ary
   *          the byte[] into which a value is stored
   * @param offset
   *          the offset within the byte[]
   */
  public static void putLongBE(long val, byte[] ary, int offset) {
    // This writes exactly 8 bytes, most significant first.
    for (int i = 0, shift = 56; i < 8; i++) {
      ary[offset++] = (byte) ((val >> shift) & 0xff);
      shift -= 8;
    }
  }

  /**
   * Compares two byte arrays and returns whether they are the same
   * 
   * @param buf1 byte array
   * @param buf2 byte array
   * @return Whether the two input byte arrays are equal
   */
  public static boolean arrayCompare(byte[] buf1, byte[] buf2) {
    // Arrays of different lengths are unequal without any content check.
    if (buf1.length != buf2.length) return false;
    return arrayCompare(buf1, 0, buf2, 0, buf1.length);
  }

  /**
   * Compares part of two byte arrays and returns whether they are the same
   * 
   * @param buf1 byte array
   * @param buf1Offset offset into buf1
   * @param buf2 byte array
   * @param buf2Offset offset into buf2
   * @param compareLen number of bytes to compare
   * @return Whether the array segments from the two input byte arrays are equal
   */
  public static boolean arrayCompare(byte[] buf1, int buf1Offset, byte[] buf2,
      int buf2Offset, int compareLen) {
    for (short i = 0; i < compareLen; i++) {
      if (buf1[buf1Offset + i] != buf2[buf2Offset + i]) return false;
    }
    return true;
  }

  /**
   * Convert a buffer that holds a rather large array into a byte array of the
   * exact size requested
   * 
   * @param bigBuffer a buffer which contains the array to make a byte array out
   *        of
   * @param finalSize number of bytes in buffer to put in returned byte array
   * @return byte array that is a copy of part of the input buffer
   */
  public static byte[] trimBuffer(byte[] bigBuffer, int finalSize) {
    byte[] buf = new byte[finalSize];
    // This copies from index 0. If finalSize exceeds bigBuffer's length, arraycopy throws.
    System.arraycopy(bigBuffer, 0, buf, 0, finalSize);
    return buf;
  }

  /**
   * Converts a byte value to a one-byte, two-digit BCD value.
   * 
   * @param b a byte value (99 max)
   * @return a BCD value
   */
  public static final byte byteToBcd(int b) {
    if (b > 99) throw new IllegalArgumentException("Illegal BCD value.");
    return (byte) (((b / 10) << 4) + b % 10);
  }

  /**
   * Writes a date into the buffer as three BCD bytes in the order YY, MM, DD.
   *
   * @return the offset into the byte[] after BCD data is written
   */
  public static final int dateToBcd(Date aDate, byte[] aBuffer, int anOffset) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(aDate);
    // Only years 2000 to 2099 fit in one BCD byte. Fields follow the default time zone.
    aBuffer[anOffset++] = byteToBcd(cal.get(Calendar.YEAR) - 2000);
    aBuffer[anOffset++] = byteToBcd(cal.get(Calendar.MONTH) + 1);
    aBuffer[anOffset++] = byteToBcd(cal.get(Calendar.DATE));
    return anOffset;
  }

  /**
   * Overwrites every byte of the buffer with several patterns, ending with 0xFF.
   */
  public static final void overwriteBuffer(byte[] buffer) {
    // Each byte is written four times in sequence, so the buffer always ends as all 0xFF.
    for (int i = 0; i < buffer.length; i++) {
      buffer[i] = (byte) (0xAA);
      buffer[i] = (byte) (0x55);
      buffer[i] = (byte) (0x00);
      buffer[i] = (byte) (0xFF);
    }
  }
}

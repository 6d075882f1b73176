/*
 * Sets the algorithm ids and the encrypt/decrypt contract for engines made by a CryptoFactory;
 * each short overload forwards to the abstract four-argument form, passing null when no IV is
 * given and the whole array when no range is given, so a subclass implements only the key setters
 * and the two full methods.
 */
package com.calrolix.lokplatform.crypto;

/**
 *	An abstract class that needs implementation to perform encryption/decryption of data.
 */
public abstract class CryptoEngine{

	/**
	 * JceCryptoEngine switches on these exact values, so a new id needs a matching case there.
	 */
	public static final int DES_CBC = 1;
	public static final int DES_ECB = 2;
	public static final int DESEDE_CBC = 11; //Triple DES
	public static final int DESEDE_ECB = 12;
	public static final int AES_CBC = 21;
	public static final int AES_ECB = 22;

	public static final int RSA = 100;

	public abstract void setKey(byte[] key)
			throws CryptoException;

	public abstract void setPublicKey(byte[] modulus, byte[] exponent)
			throws CryptoException;

	public abstract byte[] encrypt(byte[] iv, byte[] data, int offset,
			int length)
			throws CryptoException;

	public byte[] encrypt(byte[] data, int offset, int length)
			throws CryptoException{
		return encrypt(null, data, offset, length);
	}

	public byte[] encrypt(byte[] iv, byte[] data)
			throws CryptoException{
		// data.length is read here first, so a null array throws NullPointerException before any
		// subclass code runs.
		return encrypt(iv, data, 0, data.length);
	}

	public byte[] encrypt(byte[] data)
			throws CryptoException{
		return encrypt(null, data, 0, data.length);
	}

	public abstract byte[] decrypt(byte[] iv, byte[] data, int offset,
			int length)
			throws CryptoException;

	public byte[] decrypt(byte[] data, int offset, int length)
			throws CryptoException{
		return decrypt(null, data, offset, length);
	}

	public byte[] decrypt(byte[] iv, byte[] data)
			throws CryptoException{
		return decrypt(iv, data, 0, data.length);
	}

	public byte[] decrypt(byte[] data)
			throws CryptoException{
		return decrypt(null, data, 0, data.length);
	}
}

package com.calrolix.lokplatform.crypto;

/**
 *	Interface for factory classes to provide implementations of the crypto engine.
 */
public interface CryptoFactory{

	/**
	 *	Creates an engine to use for encryption/decrpytion.
	 */
	public CryptoEngine createEngine(int algorithm, byte[] key)
			throws CryptoException;

	/**
	 *	Creates an RSA engine to use for encryption/decrpytion.
	 */
	public CryptoEngine createRsaEngine(byte[] modulus, byte[] exponent)
			throws CryptoException;

}

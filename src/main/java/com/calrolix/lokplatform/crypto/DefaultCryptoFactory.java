package com.calrolix.lokplatform.crypto;

/**
 *	Implementation of the crypto factory interface for use with the Java Cryptography Extensions.
 */
public class DefaultCryptoFactory implements CryptoFactory{

	/**
	 *	Singleton instance of the crypto factory.
	 */
	private static DefaultCryptoFactory instance = null;

	public static CryptoFactory getInstance(){
		if(instance == null){
			instance = new DefaultCryptoFactory();
		}
		return instance;
	}

	/**
	 *	Creates an engine to use for encryption/decrpytion.
	 */
	@Override
	public CryptoEngine createEngine(int algorithm, byte[] key)
			throws CryptoException{

		CryptoEngine engine = new JceCryptoEngine(
				algorithm);
		engine.setKey(key);

		return engine;
	}

	/**
	 *	Creates an RSA engine to use for encryption/decrpytion.
	 */
	@Override
	public CryptoEngine createRsaEngine(byte[] modulus, byte[] exponent)
			throws CryptoException{

		CryptoEngine engine = new JceCryptoEngine(
				CryptoEngine.RSA);
		engine.setPublicKey(modulus, exponent);

		return engine;
	}
}

package com.calrolix.lokplatform.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

public class JceCryptoEngineTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] DATA = "forty-eight bytes of plain text, block aligned!!".getBytes();

	@Test
	public void symmetricRoundTrips() throws Exception{
		CryptoFactory factory = DefaultCryptoFactory.getInstance();
		for(int algorithm : new int[]{CryptoEngine.DES_CBC, CryptoEngine.DES_ECB,
				CryptoEngine.DESEDE_CBC, CryptoEngine.DESEDE_ECB, CryptoEngine.AES_ECB}){
			CryptoEngine engine = factory.createEngine(algorithm, KEY);
			byte[] cipherText = engine.encrypt(DATA);
			assertFalse(Arrays.equals(DATA, cipherText));
			assertArrayEquals(DATA, engine.decrypt(cipherText));
		}
		// AES CBC takes a 16-byte IV.
		byte[] iv = new byte[16];
		CryptoEngine aes = factory.createEngine(CryptoEngine.AES_CBC, KEY);
		assertArrayEquals(DATA, aes.decrypt(iv, aes.encrypt(iv, DATA)));
	}

	@Test
	public void rsaEncryptsWithThePublicKey() throws Exception{
		BigInteger modulus = BigInteger.probablePrime(256, new java.util.Random(1))
				.multiply(BigInteger.probablePrime(256, new java.util.Random(2)));
		BigInteger exponent = BigInteger.valueOf(65537);
		CryptoEngine rsa = DefaultCryptoFactory.getInstance().createRsaEngine(modulus.toByteArray(), exponent.toByteArray());
		BigInteger expected = new BigInteger(1, DATA).modPow(exponent, modulus);
		assertEquals(expected, new BigInteger(1, rsa.encrypt(DATA)));
	}
}

/*
 * Checks the engines DefaultCryptoFactory creates. Each symmetric algorithm must round-trip, AES
 * must give the same bytes as the JDK's own Cipher with no padding, and the RSA engine must
 * compute plain modular exponentiation with the public key. The data is 48 bytes, a whole number
 * of both 8-byte DES and 16-byte AES blocks, so no padding is needed.
 */
package com.calrolix.lokplatform.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class JceCryptoEngineTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes();
	private static final byte[] DATA = "forty-eight bytes of plain text, block aligned!!".getBytes();

	@Test
	public void symmetricRoundTrips() throws Exception{
		CryptoFactory factory = DefaultCryptoFactory.getInstance();
		// The same 16-byte key serves every algorithm in this list.
		for(int algorithm : new int[]{CryptoEngine.DES_CBC, CryptoEngine.DES_ECB,
				CryptoEngine.DESEDE_CBC, CryptoEngine.DESEDE_ECB, CryptoEngine.AES_ECB}){
			CryptoEngine engine = factory.createEngine(algorithm, KEY);
			byte[] cipherText = engine.encrypt(DATA);
			// The cipher text must differ from the input, so an engine that returned its input
			// unchanged fails here even though its round trip would pass.
			assertFalse(Arrays.equals(DATA, cipherText));
			assertArrayEquals(DATA, engine.decrypt(cipherText));
		}
		// AES CBC takes a 16-byte IV.
		byte[] iv = new byte[16];
		CryptoEngine aes = factory.createEngine(CryptoEngine.AES_CBC, KEY);
		assertArrayEquals(DATA, aes.decrypt(iv, aes.encrypt(iv, DATA)));
	}

	@Test
	public void aesGivesTheJdksResults() throws Exception{
		CryptoFactory factory = DefaultCryptoFactory.getInstance();
		byte[] iv = "an IV of 16 byte".getBytes();
		// Arrays.copyOf pads KEY with zero bytes to 24 and 32 bytes, covering all three AES key
		// sizes.
		for(byte[] key : new byte[][]{KEY, Arrays.copyOf(KEY, 24), Arrays.copyOf(KEY, 32)}){
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
			ecb.init(Cipher.ENCRYPT_MODE, spec);
			assertArrayEquals(ecb.doFinal(DATA), factory.createEngine(CryptoEngine.AES_ECB, key).encrypt(DATA));
			Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
			cbc.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
			assertArrayEquals(cbc.doFinal(DATA), factory.createEngine(CryptoEngine.AES_CBC, key).encrypt(iv, DATA));
			// no IV: a zero block
			cbc.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[16]));
			assertArrayEquals(cbc.doFinal(DATA), factory.createEngine(CryptoEngine.AES_CBC, key).encrypt(DATA));
		}
	}

	@Test
	public void rsaEncryptsWithThePublicKey() throws Exception{
		// Fixed seeds make the two 256-bit primes, and so the modulus of about 512 bits, the same
		// on every run.
		BigInteger modulus = BigInteger.probablePrime(256, new java.util.Random(1))
				.multiply(BigInteger.probablePrime(256, new java.util.Random(2)));
		BigInteger exponent = BigInteger.valueOf(65537);
		CryptoEngine rsa = DefaultCryptoFactory.getInstance().createRsaEngine(modulus.toByteArray(), exponent.toByteArray());
		// DATA is 384 bits, below the modulus, so the unpadded result is DATA read as an unsigned
		// number raised to 65537 mod the modulus; new BigInteger(1, ...) reads both sides as
		// unsigned.
		BigInteger expected = new BigInteger(1, DATA).modPow(exponent, modulus);
		assertEquals(expected, new BigInteger(1, rsa.encrypt(DATA)));
	}
}

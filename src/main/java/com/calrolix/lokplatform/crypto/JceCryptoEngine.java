/*
 * Wraps a JCE Cipher for unpadded DES, Triple DES, AES and RSA. The constructor picks the
 * transformation, the key algorithm name, the key length and whether an IV is used; setKey or
 * setPublicKey must then supply a key, and encrypt and decrypt re-initialise the cipher from that
 * stored key on every call.
 */
package com.calrolix.lokplatform.crypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *	A JCE based implementation of the crypto engine abstract class.
 */
public class JceCryptoEngine extends CryptoEngine{

	private javax.crypto.Cipher cipher = null;
	private Key key = null;
	private String algorithm = null;
	private boolean usesIv = true;
	/**
	 * Read only by setKey to size the secret key: 8 for DES, 24 for DESede, 16 for AES and 0 for
	 * RSA; the IV length comes from the Cipher instead.
	 */
	private int blockSize = 0;

	/**
	 *	Creates an engine for the given algorithm.
	 */
	public JceCryptoEngine(int algorithm)
			throws CryptoException{
		try{
			switch(algorithm){

				case CryptoEngine.DES_CBC:
					blockSize = 8;
					this.algorithm = "DES";
					cipher = javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
					break;

				case CryptoEngine.DES_ECB:
					blockSize = 8;
					this.algorithm = "DES";
					usesIv = false;
					cipher = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
					break;

				case CryptoEngine.DESEDE_CBC:
					blockSize = 24;
					this.algorithm = "DESede"; // Triple DES
					cipher = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
					break;

				case CryptoEngine.DESEDE_ECB:
					blockSize = 24;
					this.algorithm = "DESede";
					usesIv = false;
					cipher = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
					break;

				case CryptoEngine.AES_CBC:
					blockSize = 16;
					this.algorithm = "AES";
					cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
					break;

				case CryptoEngine.AES_ECB:
					blockSize = 16;
					this.algorithm = "AES";
					usesIv = false;
					cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
					break;

				case CryptoEngine.RSA:
					this.algorithm = "RSA";
					usesIv = false;
					cipher = javax.crypto.Cipher.getInstance("RSA/ECB/NoPadding");
					break;

				default:
					throw new CryptoException("Algorithm not implemented yet");
			}
		}catch(Exception e){
			// Every failure inside the switch, the default case's own CryptoException included, is
			// rewrapped here, so an unknown id such as 3 reports "Crypto engine: Algorithm not
			// implemented yet".
			throw new CryptoException("Crypto engine: "
					+ e.getMessage());
		}
	}

	@Override
	public void setKey(byte[] key)
			throws CryptoException{

		if(algorithm.equals("RSA")){
			throw new CryptoException(
					"RSA cipher requires a public key modulus and exponent.");
		}

		// A 16-byte key K1|K2 becomes the 24-byte K1|K2|K1; bytes past 16 are not used, and a key
		// shorter than 16 bytes makes arraycopy throw IndexOutOfBoundsException.
		if(24 == blockSize){
			byte[] triKey = new byte[24];
			System.arraycopy(key, 0, triKey, 0, 16);
			System.arraycopy(key, 0, triKey, 16, 8);
			key = triKey;
		}

		else if(8 == blockSize){
			// Only the first 8 bytes are kept for DES.
			byte[] singleKey = new byte[8];
			System.arraycopy(key, 0, singleKey, 0, 8);
			key = singleKey;
		}

		// AES keys reach here unchanged, so their length sets the AES key size.
		this.key = new SecretKeySpec(key, algorithm);
	}

	@Override
	public void setPublicKey(byte[] modulus, byte[] exponent)
			throws CryptoException{
		if(!algorithm.equals("RSA")){
			throw new CryptoException(
					"Modulus and exponent only required for the RSA cipher.");
		}

		// Signum 1 reads the bytes as an unsigned big-endian number, so a modulus starting with
		// 0x80 stays positive.
		BigInteger m = new BigInteger(1, modulus);
		BigInteger e = new BigInteger(1, exponent);

		try{
			// Get a key factory for the RSA algorithm
			KeyFactory keys = KeyFactory.getInstance("RSA");

			// Generate the public key
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(m, e);
			key = keys.generatePublic(publicKeySpec);
		}catch(InvalidKeySpecException ex){
			throw new CryptoException("Invalid keyspec: "
					+ ex.getMessage());
		}catch(NoSuchAlgorithmException ex){
			throw new CryptoException("No such algorithm: "
					+ ex.getMessage());
		}
	}

	@Override
	public byte[] encrypt(byte[] iv, byte[] data, int offset, int length)
			throws CryptoException{
		try{
			// A null IV is replaced by a new array of the cipher's block size, 8 bytes for DES and
			// DESede or 16 for AES, with every byte zero; decryption must use the same IV.
			if(usesIv){
				if(iv == null)
					iv = new byte[cipher.getBlockSize()];
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key,
						new IvParameterSpec(iv));
			}

			else
				cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);

			// With NoPadding the length must be a whole number of blocks: 20 bytes under AES gives
			// IllegalBlockSizeException, reported as a CryptoException.
			return cipher.doFinal(data, offset, length);

		}catch(InvalidKeyException ex){
			throw new CryptoException(
					"Invalid key specified for the algorithm.");

		}catch(InvalidAlgorithmParameterException ex){
			throw new CryptoException("Invalid algorithm.");

		}catch(IllegalBlockSizeException ex){
			throw new CryptoException(
					"Invalid bock size for the algorithm.");

		}catch(BadPaddingException ex){
			throw new CryptoException(
					"Invalid padding for the algorithm.");
		}
	}

	@Override
	public byte[] decrypt(byte[] iv, byte[] data, int offset, int length)
			throws CryptoException{
		try{
			// Mirrors encrypt step for step, so data encrypted with a null IV decrypts with a null
			// IV.
			if(usesIv){
				if(iv == null)
					iv = new byte[cipher.getBlockSize()];
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key,
						new IvParameterSpec(iv));
			}

			else
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);

			return cipher.doFinal(data, offset, length);

		}catch(InvalidKeyException ex){
			throw new CryptoException(
					"Invalid key specified for the algorithm.");

		}catch(InvalidAlgorithmParameterException ex){
			throw new CryptoException("Invalid algorithm.");

		}catch(IllegalBlockSizeException ex){
			throw new CryptoException(
					"Invalid bock size for the algorithm.");

		}catch(BadPaddingException ex){
			throw new CryptoException(
					"Invalid padding for the algorithm.");
		}
	}

}

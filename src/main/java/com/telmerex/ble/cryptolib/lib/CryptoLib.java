package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto library for AES (ECB, CBC) and CMAC. This is an interface between client app and
 * crypto engine.
 */
public final class CryptoLib {
    /// Current Lib version
    private static final String VERSION_LIB = "1.0.0.10";

    /// AES/CBC cipher
    private Cipher           cbcCipher   = null;
    /// AES/ECB cipher
    private Cipher           ecbCipher   = null;
    /// AES/CMAC cipher
    private Mac              cmacEngine  = null;
    /// IV for current Mac calculation
    private IvParameterSpec iv          = null;
    /// AES key
    private SecretKeySpec       aesKey      = null;
    /// CMAC key
    private SecretKeySpec       cmacKey     = null;
    /// Generator for random bytes
    private static SecureRandom      random      = new SecureRandom();
    /// Logger
    private static CryptoLog logger   = CryptoLog.getInstance();

    /**
     * Constructor.
     * @throws CryptoException Error during init
     */
    public CryptoLib()
        throws CryptoException
    {
        // initialize engines
        try {
            // The ECB and CBC ciphers are created once and re-initialised with the current key on
            // every call.
            this.ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            this.cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The provider instance is passed in directly, so the algorithm resolves without being
            // registered in the global security providers.
            this.cmacEngine = Mac.getInstance("CmacAes128", new CmacAes128Provider());
        } catch (NoSuchAlgorithmException nsae) {
            throw new CryptoException("Error during Crypto Lib init", nsae);
        } catch (NoSuchPaddingException nspe) {
            throw new CryptoException("Error during Crypto Lib init", nspe);
        } catch (Exception e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        }

        // Logging is turned on for the shared logger whenever a CryptoLib is constructed.
        logger.setEnabled(true);
    }

    /**
     * Return current version of library.
     * @return Version of Lib
     */
    public final String getVersion() {
        return VERSION_LIB;
    }

    /**
     * Stores an AES key for further cipher operations.
     * @param key The key for encryption & decryption
     * @throws CryptoException Error during key set
     */
    public final void setKey(byte[] key) throws CryptoException {
        // Only 16-byte keys are accepted. The key replaces any earlier one for the ECB and CBC
        // methods, but not the CMAC key.
        if(key.length != 16) {
            throw new CryptoException("Wrong key length");
        }
        try {
            this.aesKey = new SecretKeySpec(key, "AES");
        }catch(IllegalArgumentException iae) {
            throw new CryptoException("Wrong key", iae);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Encrypt input data with AES ECB cipher.
     * @param dataIn Plain data to encrypt
     * @return encrypted data
     * @throws CryptoException Error during encryption
     */
    public final byte[] encryptEcb(byte[] dataIn)
        throws CryptoException
    {
        if(this.aesKey == null) {
            throw new CryptoException("No such key");
        }

        if(this.ecbCipher == null) {
            throw new CryptoException("ECB Algorithm not ready");
        }

        final CipherAlgorithm algo = CipherAlgorithm.eAlgo_AES128;

        try {
            // No padding is applied, so the length must be a non-zero multiple of 16. For example,
            // 32 passes, while 24 and 0 are rejected.
            checkAlgorithm(algo, dataIn.length);
            // The cipher is re-initialised on each call, so a key set since the last call takes
            // effect.
            this.ecbCipher.init(Cipher.ENCRYPT_MODE, this.aesKey);

            return this.ecbCipher.doFinal(dataIn);
        } catch (InvalidKeyException ike) {
            throw new CryptoException("Invalid key", ike);
        } catch (IllegalBlockSizeException ibse) {
            throw new CryptoException("Wrong Block size", ibse);
        } catch (BadPaddingException bpe) {
            throw new CryptoException("Wrong or missing padding", bpe);
        } catch (IllegalStateException ise) {
            throw new CryptoException("Wrong state, not initialized for encryption or decryption", ise);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Decrypt input data with AES CBC cipher.
     * @param dataIn Encrypted data
     * @param iv Initial vector
     * @return Plain data
     * @throws CryptoException Error during decryption
     */
    public final byte[] decryptCbc(byte[] dataIn, byte[] iv)
        throws CryptoException
    {
        if(this.aesKey == null) {
            throw new CryptoException("No such key");
        }
        if(this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }

        final CipherAlgorithm algo = CipherAlgorithm.eAlgo_AES128;

        try {
            checkAlgorithm(algo, dataIn.length);
            // The IV must be 16 bytes, otherwise init fails and the error is reported as "Wrong
            // IV". The IV is passed on each call, so nothing carries over between calls.
            this.cbcCipher.init(Cipher.DECRYPT_MODE, this.aesKey, new IvParameterSpec(iv));
            return this.cbcCipher.doFinal(dataIn);
        } catch (InvalidKeyException ike) {
            throw new CryptoException("Invalid key", ike);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new CryptoException("Wrong IV", iape);
        } catch (IllegalBlockSizeException ibse) {
            throw new CryptoException("Wrong block size", ibse);
        } catch (BadPaddingException bpe) {
            throw new CryptoException("Wrong or missing padding", bpe);
        } catch (Exception e) {
            throw new CryptoException("Crypt Lib Error", e);
        }
    }

    /**
     * Encrypt input data with AES CBC cipher.
     * @param dataIn Plain data
     * @param iv Initial vector
     * @return Encrypted data
     * @throws CryptoException Error during encryption
     */
    public final byte[] encryptCbc(byte[] dataIn, byte[] iv)
        throws CryptoException
    {
        if(this.aesKey == null) {
            throw new CryptoException("No such key");
        }

        if(this.cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }

        final CipherAlgorithm algo = CipherAlgorithm.eAlgo_AES128;

        try {
            // Same length rule as decryption. The encrypted output is as long as the input.
            checkAlgorithm(algo, dataIn.length);
            this.cbcCipher.init(Cipher.ENCRYPT_MODE, this.aesKey, new IvParameterSpec(iv));
            return this.cbcCipher.doFinal(dataIn);
        } catch (InvalidKeyException ike) {
            throw new CryptoException("Invalid key", ike);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new CryptoException("Wrong IV", iape);
        } catch (IllegalBlockSizeException ibse) {
            throw new CryptoException("Wrong Block size", ibse);
        } catch (BadPaddingException bpe) {
            throw new CryptoException("Wrong or missing padding", bpe);
        }
    }

    /**
     * Initialize the CMAC engine.
     * @param key Key for CMAC engine
     * @param iv Initial vector for CMAC engine
     * @throws CryptoException Error during CMAC init
     */
    public final void initCmac(byte[] key, byte[] iv) throws CryptoException {
        if(this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        if(key.length != 16) {
            throw new CryptoException("Wrong key length");
        }

        try {
            // save key
            this.cmacKey = new SecretKeySpec(key, "AES");

            // A null IV makes the engine start from a zero block.
            if (iv == null) {
                this.iv = null;
            } else {
                this.iv = new IvParameterSpec(iv);
            }

            // Re-initialising discards any data buffered by earlier cmacUpdate calls.
            initCmacEngine(this.cmacKey, this.iv);
       } catch(IllegalArgumentException iae) {
            throw new CryptoException("Wrong key", iae);
        } catch (InvalidKeyException ike) {
            throw new CryptoException("Wrong key", ike);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Start a new CMAC calculation by initialize the engine with a new IV.
     * @param data CMAC data
     * @param length Length of valid data
     * @param iv IV
     * @throws CryptoException Error during CMAC update with IV
     */
    public final void cmacUpdateWithIv(byte[] data, int length, byte[] iv) throws CryptoException {
        if(this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }

        try {
            // init cmac with new iv
            initCmacEngine(this.cmacKey, new IvParameterSpec(iv));

            // execute
            cmacUpdate(data, length);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Updates the CMAC calculation by adding bytes to the CMAC engine.
     * @param data Input data
     * @param length Length of valid data
     * @throws CryptoException Error during CMAC update
     */
    public final void cmacUpdate(byte[] data, int length) throws CryptoException {
        if(this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }

        try {
            // Only the first length bytes of data are fed in, so length must not exceed
            // data.length. A length of 0 feeds an empty array, which changes nothing.
            byte[] tmp = new byte[length];
            if (length > 0) {
                System.arraycopy(data, 0, tmp, 0, length);
            }
            cmacEngine.update(tmp);

        } catch (Exception e) {
            logger.logInfo("Test:" + e.getMessage());
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Finish the current CMAC calculation.
     * @return CMAC of all data
     * @throws CryptoException Error during CMAC finish
     */
    public final byte[] cmacFinish() throws CryptoException {
        if(this.cmacEngine == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            // Mac.doFinal resets the engine afterwards, and the chaining value restarts at zero
            // rather than at the IV from initCmac. A following calculation that needs an IV must
            // use cmacUpdateWithIv.
            return cmacEngine.doFinal();
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Generates a crypto secure set of bytes.
     * @param length The number of bytes to return
     * @return The set of random bytes
     * @throws CryptoException Error during random generator
     */
    public static byte[] randomBytes(int length)
        throws CryptoException
    {
        // A length of zero is rejected. All bytes come from one shared SecureRandom.
        if(length == 0) {
            throw new CryptoException("Wrong length");
        }
        byte[] data = new byte[length];
        try {
            random.nextBytes(data);
        } catch (Exception e) {
            throw new CryptoException("Error during random generator", e);
        }
        return data;
    }

    /**
     * Init CMAC engine an start calculation.
     * @param key Key for CMAC engine
     * @param iv Initial vector for CMAC engine
     * @throws InvalidAlgorithmParameterException Error during CMAC init
     * @throws InvalidKeyException Error during CMAC init
     */
    private void initCmacEngine(SecretKeySpec key, IvParameterSpec iv)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        cmacEngine.init(key, iv);
    }

    /**
     * Checks if the input data can be calculated with a specfic algorithms.
     * @param algo Cipher algorithms
     * @param len Data length
     * @return true if data is correct and valid
     * @throws CryptoException Wrong algorithm or data length for this algorithm
     */
    private static boolean checkAlgorithm(CipherAlgorithm algo, int len)
        throws CryptoException
    {
        // AES-256 is always rejected, and AES-128 needs a non-zero multiple of 16 bytes. The
        // method returns true or throws; it never returns false.
        switch (algo) {
        case eAlgo_AES256:
            // not supported algorithm
            throw new CryptoException("Not supported Algorithm");
        case eAlgo_AES128:
            // Tests the low four bits, which is len mod 16.
            if ((len & 0xF) != 0) {
                // Data is not block aligned
                throw new CryptoException("Data is not block aligned");
            }
            if (len < 16) {
                // Be at least as large as the minimum block size
                throw new CryptoException("Be at least as large as the minimum block size");
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Executes the XOR operation on every byte of two data blocks.
     * @param A Data array
     * @param B Data array
     * @return XOR of both given data arrays
     */
    public static final byte[] xorBlocks(byte[] A, byte[] B) {
        // Mismatched lengths, or any length other than 16, return an empty array rather than
        // throwing.
        if(A.length != B.length) {
            // Byte arrays must have the same length
            return new byte[0];
        }
        if(A.length != 16) {
            // Length of byte arrays must be 16 bytes
            return new byte[0];
        }

        // XOR A and B and store result in A
        A[0] ^= B[0];
        A[1] ^= B[1];
        A[2] ^= B[2];
        A[3] ^= B[3];
        A[4] ^= B[4];
        A[5] ^= B[5];
        A[6] ^= B[6];
        A[7] ^= B[7];
        A[8] ^= B[8];
        A[9] ^= B[9];
        A[10] ^= B[10];
        A[11] ^= B[11];
        A[12] ^= B[12];
        A[13] ^= B[13];
        A[14] ^= B[14];
        A[15] ^= B[15];

        // The result is A itself, changed in place. B is left unchanged.
        return A;
    }

    /**
     * Create and fill a byte array with a specific byte value.
     * @param size Size of array
     * @param fillValue Value of each array element
     * @return Filled byte array
     */
    public static byte[] newFilledArray(int size, byte fillValue) {
        // A size of 0 gives an empty array.
        byte arrayResult[] = new byte[size];
        for(int i=0; i<size; i++) {
            arrayResult[i] = fillValue;
        }
        return arrayResult;
    }
}

/*
 * Runs a two-step challenge–response authentication, then encrypts, decrypts and MACs traffic with
 * keys derived from it. The calls must run in order: beginAuthentication sends an encrypted random
 * rndA under the long-term key, and completeAuthentication checks the peer's echo of rndA, returns
 * rndB encrypted and derives encKey and macKey from rndA XOR rndB. After that, computeCmac,
 * encrypt and decrypt all read and replace the shared chainIv, so each call changes the IV for the
 * next one. reset drops every session value and returns to the first state.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.cryptolib.lib.CryptoException;
import com.telmerex.ble.cryptolib.lib.CryptoLib;
import com.telmerex.ble.cryptolib.lib.CryptoLog;

import java.nio.charset.Charset;
import java.util.Arrays;

public class AuthSession {
    /**
     * Moves from not_authenticated to challenge in beginAuthentication, and to authenticated at
     * the end of completeAuthentication; reset and any failed completion go back to
     * not_authenticated.
     */
    public enum AuthState {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }

    private CryptoLog trace = CryptoLog.getInstance();
    private CryptoLib cipher;
    private AuthState state;
    private byte[] rndA;
    /**
     * Sixteen ASCII bytes: the CBC IV for the challenge response, and the first chainIv after
     * authentication.
     */
    private byte[] initData = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
    /**
     * Encrypted with ECB under the XOR key to produce encKey; keyDeriveMac likewise produces
     * macKey.
     */
    private byte[] keyDeriveEnc = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
    private byte[] keyDeriveMac = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
    private byte[] encKey;
    private byte[] macKey;
    /**
     * Shared by computeCmac, encrypt and decrypt; each replaces it, so both sides must make the
     * same calls in the same order.
     */
    private byte[] chainIv;

    /**
     * AuthSession setup
     */
    public AuthSession() {
        try {
            cipher = new CryptoLib();
        } catch (CryptoException e) {
            throw new SeConnectionException(e);
        }

        state = AuthState.eCS_file_not_authenticated;
        LogManager.getInstance().writeToLog("Crypto Lib Version: " + cipher.getVersion(), LogManager.PLUGIN_TAG);
    }

    /**
     * Generates session keys from the random numbers rndA and rndB
     */
    private void deriveSessionKeys(byte[] rndB, byte[] rndA) {
        // Each key byte is rndB[i] ^ rndA[i]; for example 0x3C ^ 0xA5 gives 0x99. Both arrays need
        // at least 16 bytes.
        byte[] xorKey = new byte[16];

        // Key derivation
        for (int i = 0; i < 16; i++) {
            xorKey[i] = (byte) (rndB[i] ^ rndA[i]);
        }
        try {
            // This replaces the cipher key, so any later ECB call in this session uses the XOR key
            // until setKey is called again.
            cipher.setKey(xorKey);
            encKey = cipher.encryptEcb(keyDeriveEnc);
            macKey = cipher.encryptEcb(keyDeriveMac);
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in generateSessionKeys: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }
    }

    /**
     * Resets the auth session
     */
    public void reset() {
        initData = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        state = AuthState.eCS_file_not_authenticated;
        encKey = null;
        macKey = null;
        rndA = null;
        chainIv = null;
    }

    /**
     * Encrypts a random rndA with the provided key
     *
     * @param key the key to use
     * @return Encrypted random rndA
     */
    public byte[] beginAuthentication(byte[] key) {
        try {
            // A new rndA is drawn on every attempt and kept for the comparison in
            // completeAuthentication. The key set here stays on the cipher for decrypting the
            // response.
            rndA = CryptoLib.randomBytes(16);
            cipher.setKey(key);
            byte[] encRndA = cipher.encryptEcb(rndA);
            state = AuthState.eCS_file_challenge;
            return encRndA;
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in auth_A: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }
    }

    /**
     * Computes CMAC Data
     *
     * @param data the data to compute the cmac for
     * @param length the length of the data
     * @return the first 8 bytes of the cmac
     */
    public byte[] computeCmac(byte[] data, int length) {
        byte[] cmac;
        try {
            cipher.cmacUpdateWithIv(
                data,
                length,
                chainIv
            );
            cmac = cipher.cmacFinish();
            chainIv = cmac;
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in getCMAC: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) -128, e);
        }
        // The full CMAC is kept as chainIv, but only its first 8 bytes go back to the caller.
        byte[] truncatedCmac = new byte[8];
        System.arraycopy(cmac, 0, truncatedCmac, 0, 8);
        return truncatedCmac;
    }

    /**
     * Decrypts the challenge response, checks rndA and derives the session keys
     *
     * @param idGuardResponse Challenge response
     * @return Encrypted rndB
     */
    public byte[] completeAuthentication(byte[] idGuardResponse) {
        if (state != AuthState.eCS_file_challenge) {
            throw new CommandException((byte) 1);
        }

        // State drops back before any check, so a failed or repeated completion cannot reuse the
        // same challenge.
        state = AuthState.eCS_file_not_authenticated;
        byte[] plainData;
        byte[] rndB = new byte[16];
        byte[] receivedRndA = new byte[16];

        try {
            // Still under the long-term key from beginAuthentication, with initData as the IV.
            plainData = cipher.decryptCbc(idGuardResponse, initData);
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in auth_B: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }
        // The plaintext must hold at least 32 bytes: bytes 0–15 are rndB and bytes 16–31 are the
        // echoed rndA.
        System.arraycopy(plainData, 0, rndB, 0, rndB.length);
        System.arraycopy(plainData, rndB.length, receivedRndA, 0, receivedRndA.length);

        if (!Arrays.equals(rndA, receivedRndA)) {
            // A rndA mismatch raises code -128; crypto failures raise code 1.
            throw new CommandException((byte) -128);
        }

        trace.logInfo("encrypt RndA");
        byte[] encrRndB;
        try {
            // Must run before deriveSessionKeys, which changes the cipher key.
            encrRndB = cipher.encryptEcb(rndB);
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in auth_B: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }

        deriveSessionKeys(rndB, receivedRndA);

        if (initData != null) {
            // A copy, so chainIv never refers to the initData array.
            chainIv = initData.clone();
        }

        try {
            cipher.initCmac(encKey, chainIv);
            cipher.setKey(macKey);
        } catch (CryptoException e) {
            LogManager.getInstance().writeToLog("Error in auth_B: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }
        state = AuthState.eCS_file_authenticated;

        return encrRndB;
    }

    /**
     * Decrypts in CBC mode, chaining the IV with the last cipher block
     */
    public byte[] decrypt(byte[] cipherText) {
        // At least one 16-byte block is needed to take the next IV.
        if (cipherText.length < 16) {
            throw new CommandException((byte) 1);
        }

        try {
            byte[] newChainIv = new byte[16];
            // The next IV is the last ciphertext block; for 48 bytes that is bytes 32–47. It is
            // taken before decryption and stored only on success, so on failure chainIv stays as
            // it was.
            System.arraycopy(cipherText, cipherText.length - 16, newChainIv, 0, 16);
            byte[] clearText = cipher.decryptCbc(cipherText, chainIv);
            chainIv = newChainIv;
            return clearText;

        } catch (Exception e) {
            LogManager.getInstance().writeToLog("Error in decrypt: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }

    }

    /**
     * Encrypts in CBC mode, chaining the IV with the last cipher block
     */
    public byte[] encrypt(byte[] clearText) {
        try {
			byte[] cipherText = cipher.encryptCbc(clearText, chainIv);
            byte[] newChainIv = new byte[16];
            // Chains the same way as decrypt, but from the output: the last 16 bytes of the new
            // ciphertext become the IV for the next call.
            System.arraycopy(cipherText, cipherText.length - 16, newChainIv, 0, 16);
            chainIv = newChainIv;
            return cipherText;
        } catch (Exception e) {
            LogManager.getInstance().writeToLog("Error in encrypt: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            throw new CommandException((byte) 1, e);
        }
    }
}

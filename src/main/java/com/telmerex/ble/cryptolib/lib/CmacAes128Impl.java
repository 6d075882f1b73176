package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements the CMAC AES 128 algorithm.
 */
public final class CmacAes128Impl extends MacSpi {
    /// Low level ECB AES cipher
    private Cipher cipher    = null;
    /// Internal Absorb, Buffer, SubKey values
    private CmacState state     = null;
    /// Mac, IV
    private byte[]     mac       = null;

    /**
     * Gets the output length of the MAC in bytes.
     * @return 16
     */
    @Override
    protected final int engineGetMacLength() {
        // The MAC is one AES block.
        return 16;
    }

    /**
     * Initialize the CMAC function.
     * @param key    Key for CMAC
     * @param spec   IV
     */
    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A fresh state on every init discards buffered input and subkeys from earlier use.
        state = new CmacState();

        // save iv
        if (spec != null) {
            // The IV is the starting chaining value and must be 16 bytes, because xorBlocks
            // returns an empty array for any other length. A spec that is not an IvParameterSpec
            // fails this cast. A null spec starts the chain from a zero block.
            mac = ((IvParameterSpec)spec).getIV();
        } else {
            mac = CryptoLib.newFilledArray(16, (byte)0x00);
        }

        try {
            this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException nspe) {
            throw new InvalidAlgorithmParameterException();
        }

        // init lower level engine
        this.cipher.init(Cipher.ENCRYPT_MODE, key);

        // reset CMAC state
        state.bufferLength = 0;
        Arrays.fill(state.subkey1, (byte)0x00);
        try {
            // The subkeys come from the encryption of a zero block under the key.
            state.subkey1 = this.cipher.doFinal(state.subkey1);
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            state.subkey1 = CryptoLib.newFilledArray(16, (byte)0x00);
        }

        // calculate the K1 subkey (1st round)
        final int mf1 = state.subkey1[0] & 0x80;
        // K1 is that block shifted left by one bit across all 16 bytes, with each byte taking the
        // top bit of the next. mf1 holds the bit shifted out of byte 0.
        for (int i = 0; i < 15; i++) {
            state.subkey1[i] = (byte)(state.subkey1[i] << 1);
            if ((state.subkey1[i + 1] & (byte)0x80) == (byte)0x80) {
                state.subkey1[i] |= (byte)0x01;
            }
        }
        state.subkey1[15] = (byte)(state.subkey1[15] << 1);
        // If the shifted-out bit was set, the last byte is XORed with 0x87. A first byte of 0x80,
        // for example, triggers this.
        if (mf1 > 0) {
            state.subkey1[15] ^= (byte)0x87;
        }

        // calculate the K2 subkey from K1 (2nd round)
        state.subkey2 = Arrays.copyOf(state.subkey1, state.subkey1.length);
        // K2 is derived from K1 in exactly the same way.
        final int mf2 = state.subkey2[0] & 0x80;
        for (int i = 0; i < 15; i++) {
            state.subkey2[i] = (byte)((state.subkey2[i] & 0xff) << 1);
            if ((state.subkey2[i + 1] & (byte)0x80) == (byte)0x80) {
                state.subkey2[i] |= (byte)0x01;
            }
        }
        state.subkey2[15] = (byte)((state.subkey2[15] & 0xff) << 1);
        if (mf2 > 0) {
            state.subkey2[15] ^= (byte)0x87;
        }
    }

    /**
     * Adds a single byte to the buffer.
     * @param in Single byte
     */
    @Override
    protected final void engineUpdate(byte in) {
        this.absorb(new byte[]{in}, 1);
    }

    /**
     * Adds multiple bytes to the buffer.
     * @param input Input data
     * @param offset Offset of valid data
     * @param len Length of valid data
     */
    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        // The slice is copied so that absorb can read it from index 0.
        this.absorb(Arrays.copyOfRange(input, offset, offset + len), len);
    }

    /**
     * Computes the final CMAC with the bytes added into the buffer and resets the buffer.
     * @return CMAC
     */
    @Override
    protected final byte[] engineDoFinal() {
        if (mac == null) {
            throw new IllegalStateException("CMAC not initialized");
        }

        // A full final block is combined with K1. A shorter one is padded with 0x80 and then
        // zeros, and combined with K2. An empty message takes the padded path.
        if (state.bufferLength == 16) {
            // complete CMAC process below
            mac = CryptoLib.xorBlocks(mac, state.buffer);
            mac = CryptoLib.xorBlocks(mac, state.subkey1);
        } else {
            int bc = 0;
            for (; bc < state.bufferLength; bc++) {
                mac[bc] ^= state.buffer[bc];
            }
            // bc is below 16 here, so the 0x80 marker always fits. The zero padding after it needs
            // no XOR.
            mac[bc] ^= (byte)0x80;
            mac = CryptoLib.xorBlocks(mac, state.subkey2);
        }

        // Runtime exceptions pass through. A checked exception from doFinal leaves a zero block as
        // the result.
        try {
            mac = cipher.doFinal(mac);
        } catch (RuntimeException rte) {
            throw rte;
        } catch (Exception e) {
            mac = CryptoLib.newFilledArray(16, (byte)0x00);
        }

        // reset buffer
        state.bufferLength = 0;
        return mac;
    }

    /**
     * Reset the mac value and initialize the buffer.
     */
    @Override
    protected final void engineReset() {
        // New arrays are assigned rather than filled, so an array already returned by
        // engineDoFinal stays unchanged. The chaining value restarts at zeros, not at the IV given
        // to init.
        mac                 = CryptoLib.newFilledArray(16, (byte)0x00);
        state.buffer        = CryptoLib.newFilledArray(16, (byte)0x00);
        state.bufferLength  = 0;
    }

    /**
     * This is used to regulate the last block.
     * @param input Byte array to buffer.
     * @param len Length to consider when absorbing.
     */
    private void absorb(byte[] input, int len) {
        int inputOffset = 0;

        // A block is encrypted only while more input follows it, so the last block, even a full
        // one, stays buffered for engineDoFinal. With an empty buffer, 16 bytes leave bufferLength
        // at 16, while 17 bytes encrypt one block and leave 1.
        while (len + state.bufferLength > inputOffset + 16) {
            // The rest of the buffer is filled first, so a partial block left by earlier updates
            // is completed before chaining.
            System.arraycopy(input, inputOffset, state.buffer, state.bufferLength, 16 - state.bufferLength);
            inputOffset += 16 - state.bufferLength;
            state.bufferLength = 0;

            // do a complete round
            mac = CryptoLib.xorBlocks(mac, state.buffer);

            try {
                mac = this.cipher.doFinal(mac);
            } catch (RuntimeException rte) {
                throw rte;
            } catch (Exception e) {
                mac = CryptoLib.newFilledArray(16, (byte)0x00);
            }
        }

        // copy filled buffer
        System.arraycopy(input, inputOffset, state.buffer, state.bufferLength, len - inputOffset);
        state.bufferLength += (len - inputOffset);
    }
}

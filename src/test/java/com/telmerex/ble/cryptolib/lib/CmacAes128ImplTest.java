/*
 * Computes AES-128 CMACs through CryptoLib for four prefixes of one 64-byte message under a single
 * key, and compares each result with its expected tag.
 */
package com.telmerex.ble.cryptolib.lib;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CMAC-AES128 through CryptoLib against the examples of RFC 4493, section 4. */
@RunWith(RobolectricTestRunner.class)
public class CmacAes128ImplTest {
    private static final String MESSAGE = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";

    private static byte[] hex(String s) {
        // The "10" prefix makes the number positive with a nonzero top byte, so leading zero bytes
        // of s survive and no sign byte is added; dropping that first byte leaves exactly s's
        // bytes. For example, "00ff" gives {0x00, 0xff}.
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static void assertCmac(int length, String expected) throws CryptoException {
        // A fresh CryptoLib for each case, so no CMAC state carries over between cases.
        CryptoLib lib = new CryptoLib();
        lib.initCmac(hex("2b7e151628aed2a6abf7158809cf4f3c"), null);
        lib.cmacUpdate(hex(MESSAGE), length);
        assertArrayEquals(hex(expected), lib.cmacFinish());
    }

    @Test
    public void rfc4493Examples() throws CryptoException {
        // Lengths 0, 16, 40 and 64 cover an empty message, one whole block, a partial last block
        // and four whole blocks.
        assertCmac(0, "bb1d6929e95937287fa37d129b756746");
        assertCmac(16, "070a16b46b4d4144f79bdd9dd04a287c");
        assertCmac(40, "dfa66747de9ae63030ca32611497c827");
        assertCmac(64, "51f0bebf7e3b9d92fc49741779363cfe");
    }
}

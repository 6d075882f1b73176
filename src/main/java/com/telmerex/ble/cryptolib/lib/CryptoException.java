package com.telmerex.ble.cryptolib.lib;

/**
 * Error of the crypto library (key, cipher, CMAC or random generator).
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.telmerex.ble.cryptolib.lib;

/**
 * Supported ciphers.
 */
public enum CipherAlgorithm {
    /// AES with 128 bit key length
    eAlgo_AES128(0),
    /// AES with 256 bit key length
    eAlgo_AES256(1);

    private int code;

    /**
     * Constructor.
     * @param code Enum value
     */
    private CipherAlgorithm(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        // The name comes from each constant's code, not its position, so eAlgo_AES256 prints "AES
        // 256".
        switch (code) {
        case 0:
            return "AES 128";
        case 1:
            return "AES 256";
        }
        return "Unknown Algorithm";
    }
}

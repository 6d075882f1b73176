package com.telmerex.ble.cryptolib.lib;

/**
 * State of one CMAC calculation: the buffered last block, its length and the two subkeys.
 */
final class CmacState {
    /// Input block not yet chained (the last block is kept for the final step)
    byte[] buffer = new byte[16];
    /// Number of valid bytes in buffer
    int bufferLength = 0;
    /// Subkey K1, used for a complete last block
    byte[] subkey1 = new byte[16];
    /// Subkey K2, used for a padded last block
    byte[] subkey2 = new byte[16];
}

package com.telmerex.ble.BleLib.lib;

/**
 * Carries only a message; no constructor takes a cause.
 */
public class BleLibException2 extends Exception {

    /**
     * Exception for BLE-LIB.
     */

    public BleLibException2(String s) {
        super(s);
    }
}

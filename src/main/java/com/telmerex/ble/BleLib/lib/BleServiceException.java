package com.telmerex.ble.BleLib.lib;

/**
 * Eine Exception, welche im BluetoothService verwendet wird.
 *
 */
public class BleServiceException extends Exception {

    /**
     * Thrown when building a service's characteristics fails.
     */
    public BleServiceException(String s) {
        super(s);
    }

    public BleServiceException(final String str, final Throwable rootCause) {
        super(str, rootCause);
    }
}

/*
 * Checked exception carrying only a message, with no cause constructor.
 */
package com.telmerex.ble.BleLib.lib;

public class ServiceExistsException extends Exception {

    /**
     * Exception for BLE-LIB.
     */

    public ServiceExistsException(String s) {
        super(s);
    }
}

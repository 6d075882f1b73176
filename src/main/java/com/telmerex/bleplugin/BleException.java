/*
 * Unchecked exception that pairs an integer error code with either a message or a wrapped cause.
 */
package com.telmerex.bleplugin;

public class BleException extends RuntimeException {
    private int errorCode;

    public BleException(int errorCode, String errTxt) {
        super(errTxt);
        this.errorCode = errorCode;
    }

    public BleException(Throwable cause) {
        super(cause);
        // A cause given without a code gets the default code -200.
        this.errorCode = -200;
    }

    public BleException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

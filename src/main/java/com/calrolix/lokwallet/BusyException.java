/*
 * Checked exception, with or without a message, that the wallet's request methods declare.
 */
package com.calrolix.lokwallet;

public class BusyException extends Exception {

    private static final long serialVersionUID = 1L;

    BusyException() {
        super();
    }

    public BusyException(String msg) {
        super(msg);
    }
}

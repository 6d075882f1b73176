/*
 * Unchecked exception that reports a failure as a one-byte code, optionally with a byte payload or
 * a wrapped cause.
 */
package com.telmerex.bleplugin;

public class CommandException extends RuntimeException {

    private byte code;
    /**
     * Null unless built through the code-and-data constructor.
     */
    private byte[] data;

    public CommandException(byte code) {
        this.code = code;
    }

    public CommandException(byte code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public CommandException(byte code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}

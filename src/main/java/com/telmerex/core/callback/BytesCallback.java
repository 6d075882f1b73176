/*
 * Callback contract that reports either a byte array result or an exception.
 */
package com.telmerex.core.callback;

public interface BytesCallback {
    void onSuccess(byte[] data);

    void onFailure(Exception e);
}

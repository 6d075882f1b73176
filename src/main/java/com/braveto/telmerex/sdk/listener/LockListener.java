package com.braveto.telmerex.sdk.listener;

/**
 * TelmerexManagerImpl calls onSuccess with null when the result byte is 0x01, and onFail otherwise.
 */
public interface LockListener {
    void onSuccess(byte[] userInfo);
    void onFail();
}

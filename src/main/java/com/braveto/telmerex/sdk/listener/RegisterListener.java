package com.braveto.telmerex.sdk.listener;

/**
 * TelmerexManagerImpl passes null to success. fail carries the server's error code and message.
 */
public interface RegisterListener {
    void success(Object result);
    void fail(int code, String description);
}

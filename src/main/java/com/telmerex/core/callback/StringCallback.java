package com.telmerex.core.callback;

/**
 * Delivers a text result.
 */
public interface StringCallback {
    void onSuccess(String data);
}

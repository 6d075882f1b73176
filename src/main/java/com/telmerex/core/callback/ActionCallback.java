package com.telmerex.core.callback;

/**
 * Reports that an action finished, or the exception that stopped it.
 */
public interface ActionCallback {
    void onSuccess();

    void onFailure(Exception e);
}

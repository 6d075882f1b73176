package com.braveto.telmerex.sdk;

import com.braveto.telmerex.sdk.listener.LockListener;

/**
 * Hands a command to the lock. It is sent when the reader asks for it, and the lock's result
 * reaches the listener.
 */
public interface LockManager {
    void openLock(byte[] command, LockListener listener);
}

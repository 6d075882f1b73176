package com.braveto.telmerex.sdk.internal;

import com.braveto.telmerex.sdk.LockManager;
import com.braveto.telmerex.sdk.listener.LockListener;

/**
 * The pending command and its listener, as TelmerexManagerImpl reads them when the reader asks.
 */
public interface LockManagerInternal extends LockManager {
    LockListener getLockListener();

    byte[] getExeCommand();

    void clearExeCommand();
}

/*
 * Holds at most one pending command and its listener. openLock overwrites both, getExeCommand
 * returns the command without removing it, and clearExeCommand drops it once taken.
 */
package com.braveto.telmerex.sdk.internal;

import android.app.Activity;

import com.braveto.telmerex.sdk.listener.LockListener;

/**
 * Keeps the command handed in by openLock until the reader takes it, and the listener for the
 * lock's result.
 */
public class LockManagerImpl implements LockManagerInternal {
    private Activity activity;
    private TelmerexManagerImpl telmerexManager;
    private byte[] exeCommand = null;
    private LockListener lockListener = null;

    public LockManagerImpl(Activity activity, TelmerexManagerImpl telmerexManager) {
        this.activity = activity;
        this.telmerexManager = telmerexManager;
    }

    @Override
    public void openLock(byte[] command, LockListener listener) {
        // A second call before the command is taken replaces the first, so the earlier command is
        // lost.
        exeCommand = command;
        lockListener = listener;
    }

    @Override
    public LockListener getLockListener() {
        return lockListener;
    }

    @Override
    public byte[] getExeCommand() {
        return exeCommand;
    }

    @Override
    public void clearExeCommand() {
        // Only the command is cleared; the listener stays to receive the lock's result.
        exeCommand = null;
    }
}

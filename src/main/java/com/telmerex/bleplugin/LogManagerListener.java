package com.telmerex.bleplugin;

/**
 * Told by LogManager whenever the log text changes.
 */
public interface LogManagerListener {
    void logHasChanged();
}

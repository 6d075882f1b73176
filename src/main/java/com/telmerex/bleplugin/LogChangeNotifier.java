package com.telmerex.bleplugin;

/**
 * Log change notifier internal class.
 */
final class LogChangeNotifier implements Runnable {

    /**
     * The listener is read when run executes, so a later change takes effect.
     */
    LogChangeNotifier(LogManager lm) {
        this.logManager = lm;
    }

    /**
     * Forwards the change event to the listener, if one is set.
     */
    @Override
    public final void run() {
        if (logManager.listener != null) {
            logManager.listener.logHasChanged();
        }
    }

    private LogManager logManager;
}

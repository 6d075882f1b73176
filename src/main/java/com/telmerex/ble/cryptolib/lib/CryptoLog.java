package com.telmerex.ble.cryptolib.lib;

import android.os.Handler;
import android.util.Log;

/**
 * Log class which is able to log to Android logCat.
 */
public class CryptoLog {
    /// Buffer to avoid continuous instantiation of log strings
    private StringBuilder   writeBuffer          = null;
    /// Singleton instance
    private static CryptoLog instance             = null;

    /// True to write the logs, false to surpress them
    private boolean         enabled              = false;
    /// TAG for OS
    private String          tag                  = "Crypto_Lib";

    /**
     * Protected constructor to guarantee a singleton object.
     */
    protected CryptoLog() {
        this.writeBuffer = new StringBuilder();
        // Logging starts off. CryptoLib turns it on in its constructor.
        this.enabled = false;
        new Handler();
    }

    /**
     * Method which provides the single instance of this class.
     * @return CryptoLog singleton
     */
    public static synchronized CryptoLog getInstance() {
        // The instance is created lazily, and the method is synchronized so concurrent first calls
        // get the same instance.
        if (CryptoLog.instance == null) {
            CryptoLog.instance = new CryptoLog();
        }
        return CryptoLog.instance;
    }

    /**
     * Enable or disable log mechanism.
     * @param enable enable or disable log
     */
    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Log as info.
     * @param info Message which should be logged
     */
    public void logInfo(String info) {
        logWithLevel(CryptoLogLevel.LogLevelInfo, info);
    }

    /**
     * Log with specific log level.
     * @param type Log level
     * @param toLog Message which should be logged
     */
    public void logWithLevel(CryptoLogLevel type, String toLog) {
        // The tag is null on this path, so only the message text is logged, without the level.
        writeLog(type, null, toLog);
    }

    /**
     * Write a message to the OS log or output.
     * @param type Log level
     * @param tag TAG
     * @param toLog Message which should be logged
     */
    public void writeLog(CryptoLogLevel type, String tag, String toLog) {
        if (!this.enabled)
            return;

        // One buffer is cleared and reused for every message.
        this.writeBuffer.setLength(0);
        if (tag == null) {
            this.writeBuffer.append(String.format("%s", toLog));
        } else {
            this.writeBuffer.append(String.format("- %s %s %s", tag, type, toLog));
        }

        // Every message is written at verbose priority under "Crypto_Lib". The level and the tag
        // argument appear only in the message text.
        Log.v(this.tag, this.writeBuffer.toString());
    }

    /**
     * Log level for Crypto Lib Logger.
     */
    public enum CryptoLogLevel {
    /// Error level
    LogLevelError(0),
    /// Info level
    LogLevelInfo(1),
    /// Verbose level
    LogLevelVerbose(2),
    /// Warning level
    LogLevelWarning(3);

    private int code;

    /**
     * Constructor.
     * @param code Enum value
     */
    private CryptoLogLevel(int code) {
        this.code = code;
    }

    @Override
    public final String toString() {
        // Each level prints as its name followed by a colon, for example "INFO:".
        switch (this.code) {
        case 0:
            return "ERROR:";
        case 1:
            return "INFO:";
        case 2:
            return "VERBOSE:";
        case 3:
            return "WARNING:";
        }
        return "Unknown Status";
    }
    }
}

/*
 * Keeps one in-memory text log, shared through a lazily created singleton. Each entry also goes to
 * Android's verbose log. After each write, a notifier is posted to the main thread's looper so a
 * registered listener can react.
 */
package com.telmerex.bleplugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LogManager {

    public static final String DEVWALLET_TAG = "TELMEREX-DevWallet";
    public static final String PLUGIN_TAG = "TELMEREX-BLE-Plugin";
    LogManagerListener listener = null;

    private Runnable notifyRunnable = new LogChangeNotifier(this);

    private StringBuffer logBuffer;
    private static volatile LogManager instance = null;
    private LogManager() {
        logBuffer = new StringBuffer();
        logBuffer.append("");
    }

    /**
     * Formats bytes as two-digit uppercase hex, each followed by a space: {0x0A, 0xFF} gives "0A
     * FF ", and null or an empty array gives "".
     */
    static public String dataToByteString(byte[] value) {

        StringBuffer sb = new StringBuffer();
        if (value == null)
            return "";

        for (int i = 0; i < value.length; ++i) {
            sb.append(String.format("%02X ", value[i]));
        }

        return sb.toString();
    }

    public static LogManager getInstance() {
        if (instance == null) {
            synchronized (LogManager.class) {
                if(instance == null) {
                    instance=new LogManager();
                }
            }
        }
        return instance;
    }

    public void clear() {
        logBuffer.delete(0, logBuffer.length());
        if(listener!=null) listener.logHasChanged();
    }
    public String getLogText() {
        return logBuffer.toString();
    }


    public void setListener(LogManagerListener listener) {
        this.listener = listener;
    }

    public void writeToLog(String newEntry, String logTag) {
        Log.v(logTag, newEntry);
        Handler handler = new Handler(Looper.getMainLooper());
        // Entries are separated by newlines, with none before the first entry.
        if(logBuffer.length()>0)
        logBuffer.append("\n");
            logBuffer.append(newEntry);
        // Once the buffer passes 5000 chars, only its last 100 are kept: at length 5001 it deletes
        // 4901 chars from the front.
        if(logBuffer.length() > 5000) {
            int chars = logBuffer.length() - 100;
            logBuffer.delete(0, chars);
        }
        handler.post(notifyRunnable);
    }



}

/*
 * Lazily creates one shared TelmerexManagerImpl and returns it on every call; only the first
 * call's activity and listener are used, and later arguments are ignored.
 */
package com.braveto.telmerex.sdk;

import android.app.Activity;

import com.braveto.telmerex.sdk.internal.TelmerexManagerImpl;
import com.braveto.telmerex.sdk.listener.SyncListener;

public class TelmerexManagerFactory {
    private static volatile TelmerexManager telmerexManager = null;

    private TelmerexManagerFactory() {}

    public static TelmerexManager getTelmerexManager(Activity activity, SyncListener syncListener) {
        if (telmerexManager == null){
            // The volatile field and the second null check under the lock keep two threads from
            // each creating an instance.
            synchronized (TelmerexManager.class){
                if (telmerexManager == null) {
                    telmerexManager = new TelmerexManagerImpl(activity, syncListener);
                }
            }
        }
        return telmerexManager;
    }
}

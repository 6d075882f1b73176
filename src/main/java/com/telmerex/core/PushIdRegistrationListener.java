/*
 * Receives the outcome of a push ID update request and only logs it: success as a fixed message,
 * and failure with its status text and code.
 */
package com.telmerex.core;

import android.util.Log;

import com.elrevia.server.listeners.ConnectionListener;

final class PushIdRegistrationListener implements ConnectionListener {

    @Override
    public void success() {
        Log.d(TelmerexSdk.TAG, "Update Push ID success");
    }

    @Override
    public void fail(int statusCode, String statusText) {
        Log.d(TelmerexSdk.TAG, statusText + " (" + statusCode + ")");
    }

}

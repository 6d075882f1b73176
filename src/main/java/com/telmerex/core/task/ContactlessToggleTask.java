/*
 * Enables or disables the contactless interface of a secure-element connection on a background
 * thread. An SeConnectionException is logged and gives false, otherwise the result is true. The
 * result is only logged on the main thread, and the constructor registers the task with the
 * registry.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.TelmerexSdk;

public final class ContactlessToggleTask extends AsyncTask {
    private SeConnection connection;
    private boolean enable;

    public ContactlessToggleTask(SeConnection connection, boolean enable, TelmerexSdk registry) {
        this.connection  = connection;
        this.enable = enable;

        registry.setTask(this);
    }

    private Boolean enableContactless() {
        try {
            // A failure here is only logged, so callers learn nothing about the outcome beyond the
            // log.
            connection.enableContactlessInterface(enable);
        } catch (SeConnectionException se) {
            Log.w("TELMEREX-SDK", "Issue changing contactless state", se);
            return false;
        }
        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return enableContactless();
    }

    @Override
    protected void onPostExecute(Object result) {

        final Boolean isSuccess = (Boolean)result;
        super.onPostExecute(isSuccess);

        Log.d("TELMEREX-SDK", "ContactlessInterface state change successful: " + isSuccess);

    }
}

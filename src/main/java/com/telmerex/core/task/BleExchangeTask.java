/*
 * Sends one JSON command to the BLE secure element on a background thread and reports to an
 * ActionCallback on the main thread. The reply is parsed as a Status, and a nonzero code is turned
 * into an SeConnectionException by BleConnection.throwError. That exception, like any connection
 * error, is stored in error rather than thrown. onPostExecute then calls onFailure or onSuccess.
 * If the task is cancelled, AsyncTask skips onPostExecute, so the callback is not called.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.ActionCallback;
import com.telmerex.core.connection.BleConnection;

import org.json.JSONObject;

public final class BleExchangeTask extends AsyncTask {
    private JSONObject message;
    private BleConnection bleConnection;
    private SeConnection connection;
    private ActionCallback callback;
    private Gson gson;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders these, so no
     * extra synchronization is used.
     */
    private Exception error = null;

    public BleExchangeTask(JSONObject message, BleConnection bleConnection, SeConnection connection, ActionCallback callback, TelmerexSdk registry) {
        this.message = message;
        this.bleConnection = bleConnection;
        this.connection = connection;
        this.callback = callback;
        this.gson = new Gson();

        registry.setTask(this);
    }

    private Void exchange() {

        Log.d("TELMEREX-SDK", "Starting BLEExchangeTask");

    // The JSON text is encoded with the platform default charset.
    final byte[] data = message.toString().getBytes();

    // Check isCancelled() to verify that the task was not cancelled.
    if (!isCancelled()) {

        try {
            connection.open(null);
            final byte[] response = connection.exchange(null, data);

            if (response != null) {
                final String reply = new String(response);


                // For example, a reply {"code":-202} has code -202, so throwError throws with the
                // missing-key message, and the catch below stores it.
                com.elrevia.params.Status status = gson.fromJson(reply, com.elrevia.params.Status.class);
                if (status.getCode() != 0) {
                    bleConnection.throwError(status.getCode(), response);
                }



            } else {
                // A missing reply is treated like any other connection error and ends in
                // callback.onFailure.
                throw new SeConnectionException(null, "No response data returned");
            }


        } catch (SeConnectionException se) {

            Log.w("TELMEREX-SDK", "Exception in BLE Exchange Task", se);
            error = se;
        }
    }

    return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return exchange();
    }

    @Override
    protected void onPostExecute(Object result) {
        Log.d("TELMEREX-SDK", "Finishing BLEExchangeTask");

        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess();
        }
    }

}

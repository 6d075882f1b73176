/*
 * Sends a raw payload to the BLE secure element on a background thread and returns the raw reply
 * to a BytesCallback on the main thread. The connection is opened with a null AID. An
 * SeConnectionException is stored and reported through onFailure, and otherwise the reply bytes go
 * to onSuccess. The constructor registers the task with the registry.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.BytesCallback;

public final class BleServerExchangeTask extends AsyncTask <Void, Void, byte[]> {

    private byte[] payload;
    private SeConnection connection;
    private BytesCallback callback;
    private Exception error = null;

    public BleServerExchangeTask(byte[] payload, SeConnection connection, BytesCallback callback, TelmerexSdk registry) {
        this.payload = payload;
        this.connection = connection;
        this.callback = callback;

        registry.setTask(this);
    }

    private byte[] exchange() {
        Log.d("TELMEREX-SDK", "Starting BLEServerExchangeTask");

        byte[] response = null;


        try {
            connection.open(null);
            // The reply is not checked, so a null response reaches onSuccess unchanged.
            response = connection.exchange(null, payload);


        } catch (SeConnectionException se) {

            error = se;
        }




        return response;

    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return exchange();
    }

    @Override
    protected void onPostExecute(byte[] apdu) {
        Log.d("TELMEREX-SDK", "Finishing BLEServerExchangeTask");

        // error and apdu are exclusive: the reply is still null when the exchange threw.
        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess(apdu);
        }

    }
}

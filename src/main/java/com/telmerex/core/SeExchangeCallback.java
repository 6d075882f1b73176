/*
 * Carries the server's status and sequence from ExchangeListener until the BLE device replies. It
 * then sends the reply back through sendExchangeData, or on failure a -1 status with one zero
 * byte, and clears the SDK's technology field.
 */
package com.telmerex.core;

import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.elrevia.params.Status;
import com.telmerex.core.callback.BytesCallback;

final class SeExchangeCallback implements BytesCallback {

    /**
     * Used as owner.owner to reach the TelmerexSdk that the ExchangeListener holds.
     */
    private ExchangeListener owner;

    private Status status;
    private long sequence;
    private SeConnection connection;

    SeExchangeCallback(ExchangeListener exchangeListener, Status status, long sequence, SeConnection connection) {
        this.owner = exchangeListener;
        this.status = status;
        this.sequence = sequence;
        this.connection = connection;
    }

    @Override
    public void onFailure(Exception ex) {
        Log.d(TelmerexSdk.TAG, "sendExchangeDataFailure: " + ex.getMessage());
        byte[] data = {0};
        Status errorStatus = new Status(-1, ex.getLocalizedMessage());
        // With retry true, sendExchangeData repeats the report once if the server answers
        // unauthorised.
        owner.owner.sendExchangeData(errorStatus, sequence, data, true);
        owner.owner.technology = null;
    }

    @Override
    public void onSuccess(byte[] data) {
        owner.owner.sendExchangeData(status, sequence, data, true);
        owner.owner.technology = null;
    }
}

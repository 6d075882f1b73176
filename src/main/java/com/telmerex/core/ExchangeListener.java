/*
 * Handles the server's reply to a request for secure element data. On a status reply it builds a
 * BLE connection on the plugin SE connection and passes the server's bytes to the device.
 * SeExchangeCallback then sends the device's answer back through sendExchangeData. On failure it
 * repeats the request once if the server answered unauthorised and the retry flag is set;
 * otherwise it reports an error result with sequence -1.
 */
package com.telmerex.core;

import android.util.Log;

import com.calrolix.lokplatform.PlatformException;
import com.calrolix.secureelement.SeConnection;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.telmerex.core.connection.BleConnection;
import com.telmerex.core.connection.TechnologyFactory;
import com.telmerex.server.listeners.StatusListener;

final class ExchangeListener implements StatusListener {

    final TelmerexSdk owner;
    /**
     * True on the first attempt. The unauthorised repeat in fail passes false, so a chain started
     * with true repeats exchangeSeData at most once.
     */
    private boolean retry;

    ExchangeListener(TelmerexSdk sdk, final boolean retry) {
        this.owner = sdk;
        this.retry = retry;
    }

    @Override
    public void onStatusReceived(Status status, long sequence, final byte[] data) {
        try {
            // skipProfileCheck is false, so if BLE is not among the configured profiles this
            // throws SETypeNotSupportedException, which is only logged below.
            SeConnection seConnection = owner.getSeConnection(SeType.BLE, false);

            SeExchangeCallback seExchangeCallback = new SeExchangeCallback(this, status, sequence, seConnection);
            // The new connection replaces the SDK's shared technology field. SeExchangeCallback
            // clears it again once the device answers or fails.
            owner.technology = TechnologyFactory.create(
                    Technologies.BLE,
                    seConnection,
                    owner.bleListener,
                    owner
            );

            ((BleConnection) owner.technology).exchangeWithServer(data, seExchangeCallback);

        } catch (PlatformException e) {
            Log.d(TelmerexSdk.TAG, "sendExchangeDataFailure: " + e.getMessage());
            // A single zero byte with status -1 reports the failure to the server under the
            // sequence the server sent.
            byte[] errorData = {0};
            Status errorStatus = new Status(-1, e.getLocalizedMessage());
            owner.sendExchangeData(errorStatus, sequence, errorData, true);
        } catch (SETypeNotSupportedException e) {
            Log.w(TelmerexSdk.TAG, "BLE Not Supported", e);
        }
    }

    @Override
    public void fail(int statusCode, String statusText) {
        // Only an unauthorised reply on a retry-enabled attempt repeats the request;
        // exchangeSeData sets exchangeInProgress again for that repeat.
        if (statusCode == StatusCodes.UNAUTHORISED_CODE && retry) {
            owner.exchangeSeData(!retry);
        } else {
            Log.d(TelmerexSdk.TAG, statusText + " (" + statusCode + ")");
            Status errorStatus = new Status(statusCode, statusText);
            byte[] errorData = {0};
            // Sequence -1 is used because this failure path receives no sequence from the server.
            owner.sendExchangeData(errorStatus, -1, errorData, true);
        }
    }
}

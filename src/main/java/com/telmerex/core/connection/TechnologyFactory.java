/*
 * Builds the CardletControl for a technology type and also serves as the ActionCallback of each
 * BLE exchange. Static create picks the connection class and AID, and it returns null for any type
 * without a case. BleConnection.sendCommand creates one instance per command through the
 * package-private constructor. That instance forwards the task's outcome to the BLE listener of
 * the owning connection.
 */
package com.telmerex.core.connection;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.ActionCallback;

public final class TechnologyFactory implements ActionCallback{

    private BleConnection bleConnection;

    TechnologyFactory(BleConnection bleConnection) {
        this.bleConnection = bleConnection;

    }

    public static CardletControl create(Technologies type, SeConnection connection, BLEListener listener, TelmerexSdk registry) {
        CardletControl technology = null;

        switch(type) {
            // Both MIFARE types map to the same class and AID; only ADVANT gets a
            // CardletConnection.
            case ADVANT:

                technology = new CardletConnection(connection, "A00000035700FF", registry);

                break;
            case MIFARE_DESIRE:
                technology = new MifareConnection(connection, "A000000003000000", registry);
                break;
            case MIFARE_CLASSIC:
                technology = new MifareConnection(connection, "A000000003000000", registry);
                break;
            // No AID is given here because BleConnection talks JSON with a null AID.
            case BLE:
                technology = new BleConnection(connection, listener, registry);
                break;
        }


        return technology;
    }

    @Override
    public void onSuccess() {
        bleConnection.listener.success();
    }

    @Override
    public void onFailure(Exception e) {
        SeConnectionException exception;

        if (e instanceof SeConnectionException) {
            exception = new SeConnectionException(((SeConnectionException)e).getCommandApdu(), e.getMessage());
        } else {
            exception = new SeConnectionException(null, e.getMessage());
        }

        bleConnection.listener.failure(exception);

    }
}

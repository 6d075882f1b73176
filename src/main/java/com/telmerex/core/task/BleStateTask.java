/*
 * Handles one message from the BLE plugin. For BLUETOOTH_STATE messages, the background step reads
 * the state byte and marks the task connected only for PLUGIN_BLESTATE_CONNECTED. On the main
 * thread, onPostExecute then sets the registry active or inactive from that flag. Every message,
 * of any type, is passed on to the UI listener unchanged.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;

import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.listeners.SeUIListener;
import com.telmerex.core.TelmerexSdk;

public final class BleStateTask extends AsyncTask {

    private byte[] data;
    private SeUIListener listener;
    private TelmerexSdk registry;
    /**
     * Stays false unless a state message carries the connected state.
     */
    private boolean connected = false;
    private int messageType;

    public BleStateTask(SeUIListener listener, TelmerexSdk registry, int messageType, byte[] data) {
        this.listener = listener;
        this.registry = registry;
        this.messageType = messageType;
        this.data = data;

        registry.setTask(this);
    }

    @Override
    protected Object doInBackground(Object[] params) {

        if (messageType == PluginMessageTypes.BLUETOOTH_STATE.getType()) {

            // State messages must carry at least one byte; a null or empty data array throws here.
            BLEPluginTypes code = BLEPluginTypes.getTypeFromState(data[0]);

            // An unknown state byte yields null and is skipped, which leaves connected false.
            if (code != null) {
                switch (code) {
                    case PLUGIN_BLESTATE_CONNECTED:
                        connected = true;
                        break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {

        // Any other state leaves connected false, so the registry is set inactive; other message
        // types leave the registry as it is.
        if (registry != null && messageType == PluginMessageTypes.BLUETOOTH_STATE.getType())
            registry.setActive(connected);

        if (listener != null)
            listener.onReceiveMessageFromReader(messageType, data);
    }

}

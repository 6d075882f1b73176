package com.telmerex.ble.BleLib.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BluetoothConnectivity for BluetoothAdapter.ACTION_STATE_CHANGED; each change of
 * the adapter makes the connectivity check the adapter again.
 */
final class AdapterStateReceiver extends BroadcastReceiver {
    private BluetoothConnectivity connectivity;

    AdapterStateReceiver(BluetoothConnectivity connectivity) {
        this.connectivity = connectivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        connectivity.checkAdapter();
    }
}

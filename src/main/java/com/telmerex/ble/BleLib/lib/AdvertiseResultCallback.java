/*
 * Receives the platform's answer to a start-advertising request and copies it into the shared
 * advertiseStarting and advertising flags of the BluetoothConnectivity it was built with.
 */
package com.telmerex.ble.BleLib.lib;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

final class AdvertiseResultCallback extends AdvertiseCallback {

    private BluetoothConnectivity connectivity;

    AdvertiseResultCallback(BluetoothConnectivity connectivity) {
        this.connectivity = connectivity;
    }

    @Override
    @TargetApi(21)
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);

        // An already-running advertiser leaves both flags alone. Any other error clears both
        // flags, which lets startActiveMode post a new start, and reports a general error state.
        if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
            //nothing to do
            connectivity.log("Advertising already started..");
        } else {
            connectivity.advertiseStarting = false;
            connectivity.advertising = false;
            connectivity.log("Advertising failed.." + errorCode);
            connectivity.setState(BleGattTypes.BleState.BleStateErrorGeneral);
        }
    }

    @Override
    @TargetApi(21)
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);

        // Clearing advertiseStarting ends the block that startActiveMode sets while a start is
        // pending.
        connectivity.advertiseStarting = false;
        connectivity.advertising = true;
        connectivity.log("Advertising started.." + settingsInEffect);
    }
}

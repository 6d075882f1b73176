/*
 * Runnable posted by startActiveMode that starts advertising this data. It uses the advertiser,
 * settings and AdvertiseResultCallback that checkAdapter built on the connectivity object.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.le.AdvertiseData;

final class StartAdvertisingTask implements Runnable {
    private AdvertiseData advertiseData;
    private BluetoothConnectivity connectivity;

    StartAdvertisingTask(BluetoothConnectivity connectivity, AdvertiseData advertiseData) {
        this.connectivity = connectivity;
        this.advertiseData = advertiseData;
    }

    @Override
    public final void run() {
        this.connectivity.advertiser.startAdvertising(connectivity.advertiseSettings, advertiseData, connectivity.advertiseCallback);
    }
}

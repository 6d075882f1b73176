/*
 * Runnable posted by stopScanning for a deferred stop. It stops the scan with the given callback
 * and clears the shared scanning flag, which until then still reads true.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothAdapter;

final class StopScanTask implements Runnable {
    private BluetoothConnectivity connectivity;
    private BluetoothAdapter.LeScanCallback scanCallback;

    StopScanTask(BluetoothConnectivity connectivity, BluetoothAdapter.LeScanCallback scanCallback) {
        this.connectivity = connectivity;
        this.scanCallback = scanCallback;
    }

    @Override
    public final void run() {
        connectivity.log("Call stop callback function");
        connectivity.adapterWrapper.stopScan(scanCallback);
        connectivity.scanning = false;
    }
}

/*
 * Runnable posted by startActiveMode that starts an LE scan with the given callback. It then sets
 * the shared scanning flag.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothAdapter;

final class StartScanTask implements Runnable {
    private BluetoothConnectivity connectivity;
    private BluetoothAdapter.LeScanCallback scanCallback;

    StartScanTask(BluetoothConnectivity connectivity, BluetoothAdapter.LeScanCallback scanCallback) {
        this.connectivity = connectivity;
        this.scanCallback = scanCallback;
    }

    @Override
    public final void run() {
        connectivity.adapterWrapper.startScan(scanCallback);
        connectivity.scanning = true;
    }
}

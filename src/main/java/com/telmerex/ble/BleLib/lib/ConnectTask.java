/*
 * Runnable posted to connectHandler after onLeScan stores a device. It starts a GATT connection to
 * that device; if no attempt starts, Disconnected is set, which setState turns into Idle.
 */
package com.telmerex.ble.BleLib.lib;

final class ConnectTask implements Runnable {
    private BluetoothConnectivity connectivity;

    ConnectTask(BluetoothConnectivity connectivity) {
        this.connectivity = connectivity;
    }

    @Override
    public final void run() {
        boolean connectStarted = connectivity.connectDevice(connectivity.gattServer);

        if (connectStarted == true) {
            this.connectivity.log("Connecting started");
        } else {
            this.connectivity.log("Connecting NOT started");
            this.connectivity.setState(BleGattTypes.BleState.BleStateDisconnected);
        }
    }
}

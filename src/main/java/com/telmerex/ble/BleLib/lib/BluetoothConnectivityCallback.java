package com.telmerex.ble.BleLib.lib;

import java.util.UUID;

/**
 * Callback-Interface.
 *
 */
public interface BluetoothConnectivityCallback {

    void onBleStatus(BleGattTypes.BleState state);

    void onServiceAdded(BleGattService service);

    // liefert, ob der BLE-Lib-User den Read-Request erlaubt
    boolean onReadRequest(BleGattService bleGattService, BleCharacteristic characteristic, UUID deviceId, int offset);
    void onModeChanged(BleLibTypes.BleLibMode mode);

    void onServiceRemoved(BleGattService service);

    /**
     * Called after the last chunk of an allowed read; offset is the offset of the sequence's first
     * read.
     */
    void onReadComplete(BleGattService bleGattService, BleCharacteristic characteristic, UUID deviceId, int offset);

    /**
     * Called after written data is committed, for single and prepared writes; offset is 0 after an
     * execute write.
     */
    void onWriteComplete(BleGattService bleGattService, BleCharacteristic characteristic, UUID deviceId, int offset);
}

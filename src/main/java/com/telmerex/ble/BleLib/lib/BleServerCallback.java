package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * GATT-Server-Callback fuer Profil-Lese- und Schreibanfragen.
 */
final class BleServerCallback extends BluetoothGattServerCallback {

    private BluetoothConnectivity  manager = null;

    /**
     * Konstruktor
     * @param manager ble manager
     */
    BleServerCallback(BluetoothConnectivity manager){
        super();

        this.manager = manager;
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int status) {

    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Only the device stored in connectedDevice may write; requests from any other device get
        // no response at all.
        if (!device.equals( manager.connectedDevice.getDevice())) {
            manager.log("Not correct device sends data");
            return;
        }

        BleGattService  bleGattService = manager.findService(characteristic.getService().getUuid());

        if (bleGattService == null) {
            return;
        }

        // Writes are dropped without a response until onServiceAdded has enabled the service.
        if (bleGattService.getState() != BleGattTypes.ServiceState.ServiceStateEnabled) {
            return;
        }

        BleCharacteristic ch = manager.getCachedCharacteristic(bleGattService, characteristic.getUuid());

        if (ch == null) {
            // An unknown characteristic aborts any long write in progress, then answers with
            // invalid handle.
            manager.ready = false;
            manager.longWrite= false;
            manager.gattServer.sendResponse(device, requestId, BleGattTypes.AttError.AttErrorInvalidHandle.getCode(), offset, null);
        } else {
            manager.lastService = bleGattService;
            manager.cachedCharacteristic = ch;

            // The first prepared write of a sequence marks a long write. Later chunks keep these
            // flags, and the data is committed only in onExecuteWrite.
            if (preparedWrite  &&  !manager.ready) {
                manager.ready = true;
                manager.longWrite = true;
            }

            // Rejects data that would run past capacity. For example, capacity 20, offset 16 and 8
            // bytes give 24 > 20. The pending data is discarded and the long write is aborted.
            if (value.length + offset > ch.getCapacity()) {
                manager.ready = false;
                manager.longWrite = false;
                ch.clearPending();
                manager.gattServer.sendResponse(device, requestId, BleGattTypes.AttError.AttErrorInvalidHandle.getCode(), offset, null);
            } else {
                ch.write(value, offset);   // store temporary data

                if (responseNeeded) {
                    // The value is echoed back, as ATT requires for prepared-write responses.
                    manager.gattServer.sendResponse(device, requestId, BleGattTypes.AttError.AttErrorSuccess.getCode(), offset, value);
                }

                // Only a plain write outside a long-write sequence commits at once.
                if (!preparedWrite  &&  manager.longWrite == false) {
                    ch.commit();

                    if (manager.callback != null) {
                        // The offset passed is that of this single write.
                        manager.callback.onWriteComplete(bleGattService, ch, manager.connectedDevice.getDeviceUuid(), offset);
                    }
                }
            }
        }
    }


    /**
     * Triggert Profil-Read.
     * @param device Device
     * @param requestId Id des requests
     * @param offset Offset fuer eine Abfrage mit mehreren Reads
     * @param characteristic Characteristik
     */
    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic){
        BleCharacteristic ch = null;

        if(!device.equals(manager.connectedDevice.getDevice())){
            manager.log("Not correct device sends data");
            return;
        }

        BleGattService bleGattService = manager.findService(characteristic.getService().getUuid());

        if(bleGattService == null) {
            return;
        }

        ch = manager.getCharacteristic(bleGattService, characteristic.getUuid());  // lookup characteristic

        if(ch == null) {
            manager.gattServer.sendResponse(device, requestId, BleGattTypes.AttError.AttErrorInvalidHandle.getCode(), offset, null);
            return;
        }
        else{
            // remember the last service and characteristic
            manager.lastService = bleGattService;
            manager.lastCharacteristic = ch;
        }

        // An offset beyond the data length is answered with invalid offset.
        if (!manager.fitsLength(offset, ch.getDataLength())) {
            // Offset is not valid
            manager.gattServer.sendResponse(device, requestId, BleGattTypes.AttError.AttErrorInvalidOffset.getCode(), offset, null);
            return;
        }

        // Whether more chunks follow depends only on the offset and the data length, not on the
        // callback's answer.
        boolean hasSubsequentRead = manager.fitsLengthWithOverhead(offset, ch.getDataLength());

        // readInProgress marks a read sequence in progress. The callback is asked on its first
        // request, and its answer is reused for follow-up reads at higher offsets. A read at
        // offset 0 always starts a new sequence, so one left unfinished (the peer stopped or the
        // link dropped) does not carry its answer over. readStartOffset keeps the offset of that
        // first request.
        if(!manager.readInProgress || offset == 0) {
            manager.readInProgress = true;
            manager.readStartOffset = offset;

            if(manager.callback != null) {    // ask callback
                manager.readAllowed = manager.callback.onReadRequest(bleGattService, ch,  manager.connectedDevice.getDeviceUuid(), manager.readStartOffset);
            } else {
                // With no callback set, every read is refused.
                manager.readAllowed = false;
            }
        }

        if(manager.readAllowed) {
            manager.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, ch.getDataFrom(offset));
            manager.log("Data send:" + BleLogger.toHexString(ch.getDataFrom(offset)));

            // The read-sequence is finished
            if(!hasSubsequentRead){
                manager.log("No subsequent read:" + manager.connectedDevice.getDeviceUuid());

                if(manager.callback != null) {
                    manager.callback.onReadComplete(bleGattService, ch, manager.connectedDevice.getDeviceUuid(),manager.readStartOffset);    // inform callback
                }

                // clear states
                manager.readInProgress = false;
                // Resetting here makes the next read ask the callback again.
                manager.readAllowed = false;
                manager.readStartOffset = 0;

            }
        } else {
            // clear all states
            manager.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);

            // A refused read is answered with status 0 and no value, and the sequence is reset so
            // the next read asks again.
            manager.readInProgress = false;
            manager.readAllowed = false;
            manager.readStartOffset = 0;
        }
    }

    /**
     * Commit the prepared write
     * @param device Device
     * @param requestId Id des requests
     * @param execute true = execute, false = cancel
     */
    @Override
    public final void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // Only commits when a long write was started and a characteristic is cached. A cancel
        // drops the prepared data, ends the long write and is answered; otherwise nothing is sent
        // and the flags stay as they are.
        if(manager.longWrite && execute && manager.cachedCharacteristic != null) {
            manager.cachedCharacteristic.commit();

            manager.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);  // send GATT response

            if(manager.callback != null) {
                // Offset 0, because the whole prepared value is committed at once.
                manager.callback.onWriteComplete(manager.lastService, manager.cachedCharacteristic, manager.connectedDevice.getDeviceUuid(), 0);
            }

            // Clearing both flags lets the next prepared write start a new sequence.
            manager.longWrite = false;
            manager.ready = false;
        } else if (!execute) {
            if (manager.cachedCharacteristic != null) {
                manager.cachedCharacteristic.clearPending();
            }
            manager.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            manager.longWrite = false;
            manager.ready = false;
        }
    }

    /**
     *
     *  Deskriptor-Read.
     */
    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

    }

    /**
     * Deskriptor-Write.
     */
    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

    }

    /**
     * GATT-State-Change (Verbindung, disconnect ...).
     * @param device Device
     * @param status Status des Changes
     * @param newState Neuer Status
     */
    @Override
    public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        manager.log( "new state " + newState);

        // In slave mode, only one peer is adopted. It must connect while advertising; in idle the
        // link is dropped, and in other states the event is ignored.
        if(manager.mode == BleLibTypes.BleLibMode.BleLibModeSlave){
            if(newState == BluetoothProfile.STATE_CONNECTED){

                if(manager.state == BleGattTypes.BleState.BleStateAdvertising){
                    if(manager.connectedDevice.hasDevice() && !device.equals( manager.connectedDevice.getDevice())) {
                        // check if it is the correct device, only one connection allowed.
                        return;
                    }
                    manager.log("Store new device ID");
                    manager.connectedDevice.setDevice(device);
                }
                else if(manager.state == BleGattTypes.BleState.BleStateIdle){
                    // should be disconnected
                    manager.disconnect();
                    return;
                }
                else {
                    return;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect with no stored device stores it, so the checks below pass and the
                // state can change.
                if(manager.connectedDevice.hasDevice()){
                    if(!device.equals( manager.connectedDevice.getDevice())) {
                        // catches problem device was disconnected but device is still in connectedDevice
                        return;
                    }
                } else {
                    manager.log("Store new device ID");
                    manager.connectedDevice.setDevice(device);
                }
            }
        }

        if (manager.connectedDevice == null) {
            // Connected device was not initialized
            manager.log("Connected Device is null..abort");
            return;
        }

        // Events for any device other than the stored one are dropped here.
        if (!manager.connectedDevice.hasDevice()) {
            // Connected device does not contain a valid device
            manager.log("Connected Device is not valid");
            return;
        }

        if (!device.equals(manager.connectedDevice.getDevice())) {
            // State Change returns with device which has not the correct device
            manager.log("onConnectionStateChange not correct device");
            return;
        }

        // A failed status is only logged; the state is left unchanged.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Error happend
            manager.log("onConnectionStateChange: ERROR");
        } else {
            manager.log("CONNECTION STATE:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manager.log("*** CONNECTED");
                manager.setState(BleGattTypes.BleState.BleStateConnected);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                manager.log("*** CONNECTING");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                manager.log("*** DISCONNECTING");
                manager.setState(BleGattTypes.BleState.BleStateDisconnecting);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                manager.log("*** DISCONNECTED");
                // A disconnect while still connecting returns to idle rather than disconnecting.
                if (manager.state == BleGattTypes.BleState.BleStateConnecting) {
                    manager.log("*** IGNORE DISCONNECTED");
                    manager.setState(BleGattTypes.BleState.BleStateIdle);
                } else {
                    manager.setState(BleGattTypes.BleState.BleStateDisconnecting);
                }
            } else {
                // Any other newState value is treated as a general error.
                manager.setState(BleGattTypes.BleState.BleStateErrorGeneral);
            }
        }
    }

    /**
     * Profile wurde vereinbart und hinzugefügt.
     * @param status Status
     * @param service Service
     */
    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {
        manager.log("service is added to GATT table");

        if(status != BluetoothGatt.GATT_SUCCESS) {
            manager.log("ERROR"  + status);
            manager.setState(BleGattTypes.BleState.BleStateErrorGeneral);
        } else {
            BleGattService bleService = manager.getService(service.getUuid());
            // Enabling here is what lets onCharacteristicWriteRequest accept writes for this
            // service.
            bleService.setState(BleGattTypes.ServiceState.ServiceStateEnabled); // enable service

            if(manager.callback != null) {
                manager.callback.onServiceAdded(bleService);
            }

            // Running scan or advertising is stopped first, so startActiveMode restarts from a
            // stopped state.
            synchronized (this) {   // stop running scan/advertising, then restart the active mode
                if (manager.scanning) {
                    manager.stopScanningNow();
                }

                if (manager.advertising) {
                    manager.stopAdvertising();
                }

                // The state changes only if startActiveMode succeeds: master scans, slave
                // advertises.
                if (manager.startActiveMode()) {
                    // set State.
                    if (manager.mode == BleLibTypes.BleLibMode.BleLibModeMaster) {
                        manager.setState(BleGattTypes.BleState.BleStateScanning);
                    } else if (manager.mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                        manager.setState(BleGattTypes.BleState.BleStateAdvertising);
                    } else {
                        manager.setState(BleGattTypes.BleState.BleStateErrorGeneral);
                    }
                }
            }
        }
    }
}

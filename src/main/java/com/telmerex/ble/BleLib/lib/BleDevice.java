/*
 * Wraps an Android BluetoothDevice and gives it a UUID built from the device's address, so a peer
 * can be identified by UUID. The UUID is computed again each time a device is set, through the
 * constructor or setDevice.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Kapselt ein Android-BluetoothDevice mit einer daraus erzeugten UUID.
 *
 */
public final class BleDevice {
    private static BleLogger logger = BleLogger.getInstance();
    private static String tag = "BluetoothDevice";

    private BluetoothDevice device = null;
    private UUID deviceUuid;

    /**
     * Creates an empty holder: hasDevice() is false, but getDeviceUuid() already returns a random
     * UUID.
     */
    public BleDevice() {
        this(null);
    }

    public BleDevice(BluetoothDevice device){
        super();

        log("Bluetooth Device Init");

        this.device = device;

        generateUuid();
    }

    private static void log(String msg) {
        logger.log(BleLogger.LogLevel.LogLevelVerbose,tag,msg);
    }

    /* Um die Device-Ids identifizieren zu koennen, generieren wir uns aus der Mac
     * eine UUID; ohne Device wird eine zufaellige UUID verwendet.
     */
    private void generateUuid() {
        log("Generate UUID");

        try {
            // A name-based UUID from the address bytes, so the same address always gives the same
            // UUID. A null device makes getAddress throw, and the catch falls back to a new random
            // UUID.
            deviceUuid = UUID.nameUUIDFromBytes(device.getAddress().getBytes(Charset.defaultCharset()));
        } catch (Exception e) {
            deviceUuid = UUID.randomUUID();
        }

        log("UUID:" + deviceUuid);
    }

    public final void setDevice(BluetoothDevice device) {
        log("Store device");

        this.device = device;
        generateUuid();
    }

    public final boolean hasDevice() {
        return device != null;
    }

    public final void clearDevice() {
        // Unlike setDevice(null), clearing leaves getDeviceUuid() returning null instead of a
        // random UUID.
        deviceUuid = null;
        device = null;
    }

    public final BluetoothDevice getDevice() {
        return device;
    }

    public final UUID getDeviceUuid() {
        return deviceUuid;
    }

    @Override
    public final String  toString() {
        return "Bluetooth Device with UUID " +  deviceUuid;
    }
}

package com.telmerex.ble.BleLib.lib;

/**
 * Build switches of the library. Force init would skip the system's BLE feature check; the compat
 * layer would put BluetoothAdapterSimulator, an adapter that is always off, in place of the real
 * one. Both are off.
 */
final class LibraryFeatures {

    static boolean isForceInit() {
        return false;
    }

    static boolean isCompatLayerEnabled() {
        return false;
    }
}

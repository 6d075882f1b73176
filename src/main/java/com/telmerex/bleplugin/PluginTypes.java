/*
 * Holds byte constants in three groups: plugin message types, BLE states and project states. Each
 * group's values are small consecutive numbers starting at 0, and no code here uses them.
 */
package com.telmerex.bleplugin;

public class PluginTypes {

    public static class PluginMessageType {
        public final static byte PluginMessageTypeIdcMessage = 0;
        public final static byte PluginMessageTypeBluetoothState = 1;
        public final static byte PluginMessageTypeProjectState = 2;
        public final static byte PluginMessageTypeIdcPolling = 3;
        public final static byte PluginMessageTypeIdcFileWasRead = 4;
    }

    public static class PluginBLEState {
        public final static byte PluginBLEStateUnknown = 0;
        public final static byte PluginBLEStateInitDone = 1;
        public final static byte PluginBLEStateDisabled = 2;
        public final static byte PluginBLEStateEnabled = 3;
        public final static byte PluginBLEStateConnected = 4;
        public final static byte PluginBLEStateDisconnected = 5;
        public final static byte PluginBLEStateErrorNotSupported = 6;
        public final static byte PluginBLEStateErrorNotActivated = 7;
        public final static byte PluginBLEStateErrorGeneral = 8;
    }

    public static class PluginProjectState {
        public final static byte PluginProjectStateDisabled = 0;
        public final static byte pluginProjectStateEnabled = 1;
    }
}

package com.telmerex.ble.extensions;

/** This interface allows the Plugin to send defined answer codes and data back to the SDK
 * and to read config parameters from it.
 */
public interface SdkListener {

    /**
     * This function is used for sending messages to the UI
     * @param code messages code
     * @param data Data of the messages
     */
    void sendMessageToUI(int code, byte[] data);

    /** This option is used by the SDK to pass a config parameter to the plugin
     *
     * @param key Key name of the value the Plugin wants to get
     *            (e.g. fileselectionmode, rssi, powerlevel)
     *
     * @return Returns the value which was set for the key<br>If no value is set, then null is returned
     */
    String getConfigParam(String key);
}

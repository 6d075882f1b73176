package com.elrevia.sdk.listeners;

/**
 * Receives the messages the BLE reader sends through the plugin.
 */
public interface SeUIListener {

    public void onReceiveMessageFromReader(int messageType, byte[] data);

}

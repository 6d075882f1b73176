/*
 * Receives BleLibManager events; each project number is the first UUID group of the service
 * involved.
 */
package com.telmerex.ble.BleLib.lib;

import java.util.UUID;

public interface BleLibCallback {
	void onStateChanged(BleLibTypes.BleLibState state);
	void onServiceEnabled(int projectNumber);
	void onServiceDisabled(int projectNumber);
	void onDataReceived(int projectNumber, byte[] data, UUID device);
	void onDataSent(int projectNumber, byte[] data, UUID device);
	/**
	 * BleLibManager returns this result as its own answer to the read request, and returns false
	 * when no callback is set.
	 */
	boolean onReadRequest(int projectNumber, UUID device);
}

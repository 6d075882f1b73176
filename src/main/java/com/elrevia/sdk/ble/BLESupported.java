/*
 * Holds an integer support flag and logs it when set and when read; only the value 1 counts as
 * supported.
 */
package com.elrevia.sdk.ble;

import android.util.Log;

public class BLESupported{
	
	private int supported;
	
	public BLESupported(int supported) {
		Log.d("TELMEREX-SDK", "BLE Supported Class, set as: "+supported);
		this.supported = supported;
	}
	
	public boolean isSupported() {
		Log.d("TELMEREX-SDK", "BLE Supported Class, supported value: "+supported);
		return (supported == 1);
	}
}

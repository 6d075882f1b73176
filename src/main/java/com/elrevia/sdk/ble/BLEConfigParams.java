package com.elrevia.sdk.ble;

/**
 * The config parameters the BLE plugin reads; getParamKey(), also given by toString(), is the key
 * it asks for.
 */
public enum BLEConfigParams {
	FILESELECTIONMODE("fileselectionmode"), RSSI("rssi"), POWERLEVEL("powerlevel");

	private String paramKey;

	private BLEConfigParams(String paramKey) {
		this.paramKey = paramKey;
	}

	public final String getParamKey() {
		return paramKey;
	}

	@Override
	public String toString() {
		return paramKey;
	}
}

package com.elrevia.params;

/**
 * The profiles an SDK can be set up for; getType() is the value sent to the server.
 */
public enum ProfileIDs {
	UICC("UICC"), SMC_DEFI("SMC_DEFI"), BLE("BLE");

	private String type;

	private ProfileIDs(String type) {
		this.type = type;
	}

	public final String getType() {
		return type;
	}
}

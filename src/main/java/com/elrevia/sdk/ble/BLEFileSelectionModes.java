/*
 * Two file selection modes, each mapped by getMode() to a string that differs from its constant
 * name, such as preselected_file for PRESELECT_FILE.
 */
package com.elrevia.sdk.ble;

/**
 * Values of the "fileselectionmode" config parameter.
 */
public enum BLEFileSelectionModes {
	PRESELECT_FILE("preselected_file"), ALL_FILES("all_files");

	private String mode;

	private BLEFileSelectionModes(String mode) {
		this.mode = mode;
	}

	public final String getMode() {
		return mode;
	}
}

/*
 * Checked library exception with message, message-and-cause, and cause-only constructors.
 */
package com.telmerex.ble.BleLib.lib;

public class BleLibException extends Exception {
	
	public BleLibException(String message) {
		super(message);
	}

	public BleLibException(String detailMessage, Throwable throwable)  {
		super(detailMessage, throwable);
	}
	
	public BleLibException(Throwable e) {
		super(e);
	}
}

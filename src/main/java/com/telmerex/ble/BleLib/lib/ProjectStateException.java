/*
 * Service-layer state error, which BleLibManager turns into ProjectWrongStateException.
 */
package com.telmerex.ble.BleLib.lib;

public class ProjectStateException extends BleServiceException {
	
	public ProjectStateException(String message)  {
		super(message);
	}

}

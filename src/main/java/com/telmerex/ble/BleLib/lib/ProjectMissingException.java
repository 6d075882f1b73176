/*
 * Service-layer missing-project error, which BleLibManager turns into ProjectNotFoundException.
 */
package com.telmerex.ble.BleLib.lib;

public class ProjectMissingException extends BleServiceException {
	
	public ProjectMissingException(String message)  {
		super(message);
	}

}

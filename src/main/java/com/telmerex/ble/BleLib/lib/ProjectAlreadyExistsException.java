/*
 * Raised by addProject when the service layer reports the project's service already exists.
 */
package com.telmerex.ble.BleLib.lib;

public class ProjectAlreadyExistsException extends BleLibException 
{
	public ProjectAlreadyExistsException(String detailMessage, Throwable throwable)  
	{
		super(detailMessage, throwable);
	}
}

/*
 * Raised by remove, enable and disable project in place of ProjectMissingException.
 */
package com.telmerex.ble.BleLib.lib;

public class ProjectNotFoundException extends BleLibException 
{
	public ProjectNotFoundException(String detailMessage, Throwable throwable)  
	{
		super(detailMessage, throwable);
	}

}

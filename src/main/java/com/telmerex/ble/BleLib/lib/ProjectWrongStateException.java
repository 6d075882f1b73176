/*
 * Raised by remove, enable and disable project in place of ProjectStateException.
 */
package com.telmerex.ble.BleLib.lib;

public class ProjectWrongStateException extends BleLibException 
{
	public ProjectWrongStateException(String detailMessage, Throwable throwable)  
	{
		super(detailMessage, throwable);
	}

}

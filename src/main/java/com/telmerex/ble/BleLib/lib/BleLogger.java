/*
 * Process-wide logger, obtained lazily through a synchronized getInstance, that writes every
 * message to Android's verbose log under one fixed tag. It also offers a static hex dump helper
 * for byte arrays.
 */
package com.telmerex.ble.BleLib.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class BleLogger {
	
	private String tag;
	private boolean enabled;
	private StringBuilder buffer;
	
	public enum LogLevel {
		LogLevelError(0),		LogLevelInfo(1), 		LogLevelVerbose(2), 	LogLevelWarning(3);

		private int level;

		LogLevel(int logLevel) {
			this.level = logLevel;
		}

		@Override 
		public final String toString() {
			String desc = "Unknown Status";
			switch(level)
			{
			case 0:
				desc = "ERROR:";
				break;
			case 1:
				desc = "INFO:";
				break;
			case 2:
				desc = "VERBOSE:";
				break;
			case 3:
				desc = "WARNING:";
				break;
			}
			return desc;
		}
	}

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	static private BleLogger instance = null;
	
	/**
	 *  Gets the unique instance of BleLogger
	 */
	static public synchronized BleLogger getInstance()
	{
		if (instance == null)
		{
			instance = new BleLogger();
		}
		
		return instance;
	}
	
	/**
	 * Prints each byte as "0xAB " and starts a new line after every 8 bytes. Arrays longer than 8
	 * also get a leading newline, so 10 bytes give a newline, 8 entries, a newline and 2 entries.
	 */
	public static String toHexString(byte[] bytes) 
	{
	    StringBuilder sb = new StringBuilder(bytes.length);
	    
	    if (bytes.length > 8)
	    {
	    	sb.append("\n");
	    }
	    
	    for (int i=0;i<bytes.length;i++)
	    {
	    	if (i > 0 && i%8 == 0)
	    	{
	    		sb.append("\n");
	    	}
	    	sb.append(String.format("0x%02X ", bytes[i]));
	    }
	    return sb.toString();
	}
	
	/**
	 * Protected constructor  for singleton.
	 */
	protected BleLogger()
	{
		tag = "TELMEREX-BLE-Lib";
		enabled = true;
		buffer = new StringBuilder();
		new Handler(Looper.getMainLooper());
	}
	
	/**
	 * The level only appears in the text; every message goes through Log.v, whatever its level.
	 */
	public void log(LogLevel logLevel, String tag, String message)
	{
		if (!enabled)
		{
			return;
		}
		
		// The one shared buffer is cleared at the start of each call, so its content is valid only
		// within that call.
		buffer.setLength(0);
		if (tag == null)
		{
			buffer.append(String.format("%s", message)); 
		}
		else
		{
			// Gives, for example, "- BleLib VERBOSE: message"; with a null tag, only the message
			// is written.
			buffer.append(String.format("- %s %s %s", tag, logLevel, message));
		}
		
		Log.v(this.tag, buffer.toString());
	}
}

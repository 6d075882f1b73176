/*
 * Lists plugin message kinds with integer codes from 0 to 4, and converts a code back to its
 * constant.
 */
package com.elrevia.sdk.enums;

public enum PluginMessageTypes 
{
	IDC_MESSAGE			    (0),

	BLUETOOTH_STATE		    (1),

	PROJECT_STATE		    (2),
	
	IDC_POLLING			    (3),

	IDC_FILE_WAS_READ	    (4);
	
	
	private int messageType;
	
	private PluginMessageTypes(int typeEnum) 
	{
		messageType = typeEnum;
	}
	
	public final int getType()
	{
		return messageType;
	}
	
	/**
	 * Compares against getType in declaration order. For example, 3 returns IDC_POLLING and 5
	 * returns null.
	 */
	public static PluginMessageTypes getTypeFromState(int typeEnum)
	{
        for (PluginMessageTypes type : PluginMessageTypes.values())
        {
            if (typeEnum == type.getType())
            {
            	return type;
            }
        }            	
        return null;
	}
}

/*
 * Lists BLE plugin states, each with an integer code from 0 to 8. getTypeFromState maps a code
 * back to its constant by scanning values(), and returns null for any code with no constant.
 */
package com.elrevia.sdk.enums;

public enum  BLEPluginTypes {

    PLUGIN_BLESTATE_UNKNOWN		    (0),
    PLUGIN_BLESTATE_INIT_DONE	    (1),
    PLUGIN_BLESTATE_DISABLED	    (2),
    PLUGIN_BLESTATE_ENABLED		    (3),
    PLUGIN_BLESTATE_CONNECTED		(4),
    PLUGIN_BLESTATE_DISCONNECTED	(5),
    PLUGIN_BLESTATE_NOT_SUPPORTED	(6),
    PLUGIN_BLESTATE_NOT_ACTIVATED	(7),
    PLUGIN_BLESTATE_ERROR           (8);
    private int bleState;

    private BLEPluginTypes(int stateEnum)
    {
        bleState = stateEnum;
    }

    public final int getState()
    {
        return bleState;
    }

    /**
     * For example, 4 returns PLUGIN_BLESTATE_CONNECTED and 9 returns null, so callers must handle
     * null.
     */
    public static BLEPluginTypes getTypeFromState(int stateEnum)
    {
        for (BLEPluginTypes type : BLEPluginTypes.values())
        {
            if (stateEnum == type.getState())
            {
                return type;
            }
        }
        return null;
    }
}

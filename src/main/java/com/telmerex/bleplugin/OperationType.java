package com.telmerex.bleplugin;

/**
 * Comments give ordinals. TelmerexFile matches names exactly, and reordering changes the ordinals.
 */
public enum OperationType {
    WRITE,              // 0
    READ,               // 1
    DELETE,             // 2
    INVENTORY,          // 3
    ACTIVATE,           // 4
    DEACTIVATE,         // 5
    CONFIG_PARAM_UPDATED,
    GET_INFO,
    AFTER_REGISTRATION, // 8
    SET_DEVICE_ID,      // 9
    IDC_MESSAGE,        // 10
	BLUETOOTH_SUPPORTED,// 11
    UNDEFINED
}

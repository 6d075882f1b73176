package com.elrevia.params;

/**
 * A set of constants which represent the types of devices that can be registered.
 * 
 */
public enum DeviceTypes {
    /** Unknown device type */
    UNKNOWN(0),
    
    /** Samsung Galaxy S3 */
    SAMSUNG_S3(3),

    /** Samsung Galaxy S4 */
    SAMSUNG_S4(4),
    
    /** HTC One */
    HTC_ONE(1);
    
    /**
     * Create a device type
     * @param id of the device type
     */
    private DeviceTypes(int id) {
        // IDs do not follow declaration order, so use getTypeId, not ordinal(). For example, the
        // last constant has ID 1.
        typeId = id;
    }

    /** The device type ID associated with the given enum */
    private int typeId;

    /** @return the ID to use for registration */
    public final int getTypeId() {
        return typeId;
    }
}

package com.calrolix.secureelement;

/**
 * Convenience class for pertinent constants.
 */
public final class SeConnectionTypes
{
    /**
     * A SE on the UICC / SIM.
     */
    public static final int UICC = 0;
    /**
     * OpenMobileSeConnection matches a reader only for UICC and EMBEDDED. Other types find no
     * reader.
     */
    public static final int EMBEDDED = 1;
    public static final int SD_CARD = 2;
    public static final int EMULATED = 3;
    public static final int VIRTUAL = 4;
    /**
     * Number of type constants above, not a type itself.
     */
    public static final int NumberOfSupportedSeTypes = 5;

}

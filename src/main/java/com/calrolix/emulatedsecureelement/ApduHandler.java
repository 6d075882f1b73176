package com.calrolix.emulatedsecureelement;

import com.calrolix.secureelement.SeConnectionException;

/**
 * Processes the commands to simulate their corresponding behaviour.
 */
public interface ApduHandler{



    /**
     * Re-initialise the object.
     */
    void reset();

    /**
     * Set whether the interface is enabled or disabled.
     * @param isEnable
     */
    void setEnabled(boolean isEnable);

    /**
     * Process an APDU command.
     * @param command
     * @return response
     * @throws SeConnectionException
     */
    byte[] process(byte[] command) throws SeConnectionException;

    /**
     * Check whether the interface is locked.
     * @return true if locked.
     */
    boolean isLocked();
}

/*
 * Common activation operations that TechnologyFactory.create returns for BLE, cardlet and MIFARE
 * connections alike.
 */
package com.telmerex.core.connection;

import com.calrolix.secureelement.SeConnectionException;

public interface CardletControl {
    void deactivateAll()
            throws SeConnectionException;

    void activate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException;

    void deactivate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException;
}

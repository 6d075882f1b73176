/*
 * Toggles a cardlet on or off, choosing the route from the type of the secure-element connection.
 * Every CardletControl call reduces to setActivated. UICC connections go through
 * ActivateCardletTask and wallet cardlet activation, and other types go through
 * ContactlessToggleTask on the connection itself. walletCustomerAppId and qualifier are ignored,
 * so deactivate and deactivateAll behave alike.
 */
package com.telmerex.core.connection;

import com.calrolix.mpl.common.AppletConnection;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeConnectionTypes;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.task.ActivateCardletTask;
import com.telmerex.core.task.ContactlessToggleTask;

public final class CardletConnection extends AppletConnection
        implements CardletControl {

    private SeConnection connection;
    private TelmerexSdk registry;

    public CardletConnection(SeConnection connection, String applicationId, TelmerexSdk registry) {
        super(connection, applicationId);

        this.connection = connection;
        this.registry = registry;
    }

    /**
     * Both tasks run in the background and only log their outcome, so the caller gets no result
     * beyond an exception from starting the task.
     */
    private void setActivated(boolean activated)
            throws SeConnectionException {
        // Connection type 0 is handled through the wallet's cardlet activation
        if (connection.getType() == SeConnectionTypes.UICC) {
            final ActivateCardletTask task = new ActivateCardletTask(activated, registry);
            task.execute();
        } else {
            final ContactlessToggleTask task =
                    new ContactlessToggleTask(connection, activated, registry);
            task.execute();
        }
    }

    @Override
    public final void deactivateAll()
            throws SeConnectionException {
        setActivated(false);
    }

    @Override

    public final void activate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {
        // The arguments are not used; activation always applies to the one cardlet the chosen task
        // handles.
        setActivated(true);
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {
        setActivated(false);
    }
}

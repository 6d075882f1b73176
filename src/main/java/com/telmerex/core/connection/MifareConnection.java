/*
 * Activates or deactivates MIFARE service objects by running MifareActivateTask, which builds and
 * sends the applet APDU. All three CardletControl calls go through activateSoid.
 * walletCustomerAppId serves as the SOID, a null SOID means all objects, and qualifier is ignored.
 * The task calls back into this object for exchangeApdu, close and throwError, and failures end in
 * registry.onActivationFailed with isInstanceInitiated false.
 */
package com.telmerex.core.connection;

import com.calrolix.mpl.common.AppletConnection;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.ActionCallback;
import com.telmerex.core.task.MifareActivateTask;

public final class MifareConnection extends AppletConnection
        implements CardletControl {

    private SeConnection connection;
    private TelmerexSdk registry;

    public MifareConnection(SeConnection connection, String applicationId, TelmerexSdk registry) {
        super(connection, applicationId);

        this.connection = connection;
        this.registry = registry;
    }

    /**
     * Turns a status word from the applet into a message and always throws, with the full response
     * as the APDU. MifareActivateTask calls it only when the status is not 0x9000. Codes not
     * listed get the general applet error message.
     */
    public static void throwError(int statusCode, byte[] apdu) {
        String mesg;
        switch(statusCode) {
            case 6:
                mesg = "The activation failed becasue another MIFARE4MOBILE Service Manager owns the MIFARE Emulation. This error can be returned if a SM which doesn't own the emulation try to activate or deactivate a Service Object";
                break;
            case 7:
                mesg = "The Service Manager cannot access some sectors because of mismatches between Key A and B stored in theService Object and in the MIFARE Emulation.";
                break;
            case 8:
                mesg = "The Service Object cannot be activated because it is defective.";
                break;
            case -96:
                mesg = "A sector is defective and the Service Object has been deactivated.";
                break;
            case -126:
                mesg = "Application not found";
                break;
            default:
                mesg = "General Error reported by applet";
        }

        throw new SeConnectionException(apdu, mesg);
    }




    /**
     * Starts a task that activates or deactivates a Service Object.
     *
     * @param soid - Service Object ID, or null when deactivating all.
     * @param activation activated if true.
     */
    private void activateSoid(String soid, boolean activation) throws SeConnectionException {

        try {

            // execute() only queues the task. onFailure runs later on the main thread and reports
            // the failure to the registry, as the caller of activateSoid has already returned.
            MifareActivateTask task = new MifareActivateTask(this, new ActionCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(Exception e) {
                    // isInstanceInitiated is false; success is not reported to the registry at
                    // all.
                    registry.onActivationFailed(e, false);
                }
            }, connection, soid, activation, registry);
            task.execute();

        } catch (SeConnectionException se){
            throw se;
        }


    }

    @Override
    public void deactivateAll()
            throws SeConnectionException {
        // A null SOID makes the task send P1 = 2 with no data bytes.
        activateSoid(null, false);
    }

    @Override
    public void activate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {
        // The task rejects this id unless it is exactly 8 bytes long.
        activateSoid(walletCustomerAppId, true);
    }

    @Override
    public void deactivate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {

        activateSoid(walletCustomerAppId, false);
    }
}

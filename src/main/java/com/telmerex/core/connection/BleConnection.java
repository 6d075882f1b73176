/*
 * Drives a secure element that is reached over BLE, using JSON commands instead of applet APDUs.
 * Activate, deactivate, config-update and IDC calls each build a JSONObject with an "operation"
 * key and pass it to sendCommand. sendCommand starts a BleExchangeTask whose callback is a
 * TechnologyFactory wrapping this object, so the outcome reaches the BLE listener on the main
 * thread. exchangeWithServer sends raw bytes through BleServerExchangeTask instead. isBleSupported
 * is the only method that talks to the element on the calling thread and returns a result
 * directly.
 */
package com.telmerex.core.connection;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.calrolix.mpl.common.AppletConnection;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.sdk.ble.BLESupported;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.ActionCallback;
import com.telmerex.core.callback.BytesCallback;
import com.telmerex.core.task.BleExchangeTask;
import com.telmerex.core.task.BleServerExchangeTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleConnection extends AppletConnection
        implements CardletControl {

    // Class Members
    /*** CONSTANTS ***/
    private static final ActionCallback EMPTY_CALLBACK = new ActionCallback() {
        @Override
        public void onSuccess() {

        }
        // Rethrows any failure as a new SeConnectionException. The command APDU is kept only when
        // the cause already is an SeConnectionException, and only the message text of the cause is
        // carried over.
        @Override
        public void onFailure(Exception e) throws SeConnectionException {
            if (e instanceof SeConnectionException){
                throw new SeConnectionException( ((SeConnectionException)e).getCommandApdu(), e.getMessage());
            } else {
                throw new SeConnectionException(null, e.getMessage());
            }
        }
    };

    private SeConnection connection;
    /**
     * Package-private so that TechnologyFactory can reach it through its BleConnection and forward
     * success or failure of each exchange.
     */
    BLEListener listener;
    /**
     * Passed to every task started here, since each task constructor registers itself with the
     * registry through setTask.
     */
    private TelmerexSdk registry;

    public BleConnection(SeConnection connection, BLEListener listener, TelmerexSdk registry) {
        // No application id is given, because every exchange on this connection opens with a null
        // AID and sends JSON, not a selected applet command.
        super(connection, null);

        this.connection = connection;
        this.listener = listener;
        this.registry = registry;
    }

    /**
     * Maps a nonzero status code from the plugin's JSON reply to a message and always throws.
     * BleExchangeTask calls it with the full reply bytes; for example code -101 becomes the
     * authentication message, and any unlisted code becomes "Unknown Error".
     */
    public static void throwError(int statusCode, byte[] apdu) {
        String mesg;
        switch(statusCode) {
            case -200:
                mesg = "Internal (undefined) error.";
                break;
            case -201:
                mesg = "The operation is not WRITE, READ, DELETE or INVENTORY (or the operation value is undefined)";
                break;
            case -202:
                mesg = "A necessary key/value combination is missing in the JSON Apdu";
                break;
            case -100:
                mesg = "There was no file found with the given filename.";
                break;
            case -101:
                mesg = "Authentication failed (access group is wrong etc.).";
                break;
            case -102:
                mesg = "One of the parameters used to access the data in the storage was invalid.";
                break;
            case -2:
                mesg = "The precondition was sent (in a READ or DELETE) and did not match the hash computed from the data (= data has changed).";
                break;
            case -103:
                mesg = "The item already exists in the keychain.";
                break;
            case -104:
                mesg = "The keychain access group is missing in the entitlements or has the wrong value in the code.";
                break;
            default:
                mesg = "Unknown Error";
        }

        throw new SeConnectionException(apdu, mesg);
    }

    /**
     * Sends DEACTIVATE without walletCustomerAppId or qualifier; the missing keys are all that
     * tells it apart from deactivate.
     */
    @Override
    public final void deactivateAll() throws SeConnectionException{
        JSONObject message = new JSONObject();

        try {
            // A JSONException here or in the other builders is only logged, and the message is
            // still sent with whatever keys were put before it.
            message.put("operation", "DEACTIVATE");
        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        sendCommand(message);

    }

    @Override
    public final void activate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {

        JSONObject message = new JSONObject();

        try {
            // For example, activate("app1", 3) sends
            // {"operation":"ACTIVATE","walletCustomerAppId":"app1","qualifier":3}.
            message.put("operation", "ACTIVATE");
            message.put("walletCustomerAppId", walletCustomerAppId);
            message.put("qualifier", qualifier);
        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        sendCommand(message);
    }



    public final void updateConfigParam(String paramName, String paramValue) {
        JSONObject message = new JSONObject();

        try {
            message.put("operation", "CONFIG_PARAM_UPDATED");
            // paramName is used directly as the JSON key, so updateConfigParam("timeout", "30")
            // sends {"operation":"CONFIG_PARAM_UPDATED","timeout":"30"}. A paramName of
            // "operation" would overwrite the operation value.
            message.put(paramName, paramValue);

        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        sendCommand(message);
    }

    public final void exchangeWithServer(
            byte[] payload, BytesCallback callback) {
        // The payload is sent as raw bytes, not wrapped in JSON.
        BleServerExchangeTask task = new BleServerExchangeTask(payload, connection, callback, registry);
        // Returns at once; the response or error reaches callback later on the main thread.
        task.execute();
    }

    public final void sendIdcMessage(int code, byte[] payload) {
        JSONObject message = new JSONObject();

        try {
            message.put("operation", "IDC_MESSAGE");
            message.put("code", code);
            // Base64.DEFAULT wraps long output and appends a line terminator, so the "data" string
            // carries newline characters.
            message.put("data", Base64.encodeToString(payload, Base64.DEFAULT));

        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        sendCommand(message);
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier)
            throws SeConnectionException {

        JSONObject message = new JSONObject();

        try {
            message.put("operation", "DEACTIVATE");
            message.put("walletCustomerAppId", walletCustomerAppId);
            message.put("qualifier", qualifier);
        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        sendCommand(message);
    }

    /**
     * Sends a JSON command over the BLE connection
     * @param message The JSON command to send
     * @throws SeConnectionException If something goes wrong
     */
    public final void sendCommand(JSONObject message) throws SeConnectionException{

        // execute() only queues the exchange, so this returns before the element replies. Status
        // errors from the reply do not surface here; they reach the BLE listener through
        // TechnologyFactory.onFailure.
        try {
            //Start BLE Exchange With Secure Element
            new BleExchangeTask(message, this, connection, new TechnologyFactory(this), registry).execute();

        } catch (SeConnectionException se) {
            throw se;
        }


    }

    /**
     * Queries the SE to discover if the BLE plugin is supported
     * @return True if BLE is supported
     */
    public final boolean isBleSupported() {

        // Blocks the calling thread on open and exchange. Any SeConnectionException, including a
        // null response, is logged and the method reports false.
        Gson gson = new Gson();
        boolean result = false;

        JSONObject message = new JSONObject();
        try {
            message.put("operation", "BLUETOOTH_SUPPORTED");
        }
        catch(JSONException e) {
            Log.d("TELMEREX-SDK", e.getMessage());
        }

        try {
            byte[] data = message.toString().getBytes();
            connection.open(null);
            byte[] response = connection.exchange(null,data);

            if (response != null) {
                String reply = new String(response);
                Log.d("TELMEREX-SDK", "BLE Plugin Supported Code: " + reply);


                // The reply is expected to be JSON that Gson can map onto BLESupported.
                // isSupported() on the parsed object decides the result.
                BLESupported status = gson.fromJson(reply, BLESupported.class);

                if (status.isSupported()) {
                    result = true;
                    Log.d("TELMEREX-SDK", "BLE Supported!");
                } else {
                    result = false;
                    Log.d("TELMEREX-SDK", "BLE Not Supported!");
                }

            } else {
                // Thrown only to reach the catch below, which turns a missing reply into a false
                // result.
                throw new SeConnectionException(null, "No response data returned");
            }
        } catch (SeConnectionException se) {
            Log.w("TELMEREX-SDK", "Error communicating with BLE Plugin", se);

        }

        return result;
    }
}

/*
 * Activates or deactivates a MIFARE service object, or deactivates all objects, on a background
 * thread. It opens a fixed applet, sends one APDU through the MifareConnection and checks the
 * status word at the end of the reply. Any failure, including a bad SOID length or a status other
 * than 0x9000, is stored in error. onPostExecute then reports through the ActionCallback. The
 * constructor registers the task with the registry.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.ActionCallback;
import com.telmerex.core.connection.MifareConnection;

public final class MifareActivateTask extends AsyncTask {
    private MifareConnection mifare;
    private ActionCallback callback;
    private SeConnection connection;
    private String soid;
    private boolean activate;
    private Exception error = null;
    public MifareActivateTask (MifareConnection mifare, ActionCallback callback, SeConnection connection, String soid, boolean activate, TelmerexSdk registry) {
        this.mifare = mifare;
        this.callback = callback;
        this.connection = connection;
        this.soid = soid;
        this.activate = activate;

        registry.setTask(this);
    }

    private Void activate(){

        // Data bytes follow the five header bytes CLA, INS, P1, P2 and Lc.
        int offset = 5;
        byte[] object_bytes = null;

        int len = 0;

        if (soid != null) {
            object_bytes = soid.getBytes();
            len = object_bytes.length;
        }

        // An SOID must be exactly 8 bytes in the default charset; any other length goes to the
        // callback as a failure without opening the applet.
        if ((soid != null) && (len != 8)) {
            error = new SeConnectionException(null, "Invalid SOID length");
            return null;
        }

        try {
            connection.open("A0000003964D6634");

            // P1 encodes the action: 2 deactivates all (null SOID), 1 activates and 0 deactivates
            // one object.
            int act;
            if (soid == null) {
                act = 2;
            } else if (activate) act = 1;
            else act = 0;
            // The array is one byte longer than header plus data, and its final byte is never
            // written and stays 0x00. Example: SOID "ABCDEFGH" with activate true gives 14 bytes,
            // 80 51 01 00 08, then the 8 ASCII bytes, then 00. A null SOID gives 80 51 02 00 00
            // 00.
            byte[] apdu = new byte[6 + len];
            apdu[0] = (byte) 0x80; // CLA
            apdu[1] = (byte) 0x51; // INS
            apdu[2] = (byte) act; // P1
            apdu[3] = (byte) 0x00; // P2
            apdu[4] = (byte) len; // Lc
            if (soid != null) {
                System.arraycopy(object_bytes, 0, apdu, offset, len);
            }

            byte[] response = mifare.exchangeApdu(apdu);
            if (response != null) {

                // The status is the last two reply bytes read big-endian; a reply ending 90 00
                // passes. A reply shorter than two bytes throws an index exception that is not
                // caught here.
                final int status = ByteArray.getShortBE(response, response.length - 2);
                if (status != 0x9000) {
                    mifare.throwError(status, response);
                }

            } else {
                throw new SeConnectionException(null, "No response data returned");
            }
        } catch (SeConnectionException se) {
            error = se;
        } finally {
            // Runs after both success and failure of the exchange. The length check above returns
            // before open, so that path has nothing to close.
            mifare.close();
        }

        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return activate();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null) {
            callback.onFailure(error);
        } else {
            callback.onSuccess();
        }
    }
}

/*
 * Reads a serial number from the applet selected by the given AID, which TechnologyDetectTask uses
 * as the card id. It opens the connection, sends one fixed command and takes 8 bytes from the
 * response as a hex string. A connection error is logged and yields null.
 */
package com.telmerex.core.connection;

import android.util.Log;

import com.calrolix.mpl.common.AppletConnection;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

public final class SerialNumberReader extends AppletConnection {

    private SeConnection connection;

    public SerialNumberReader(SeConnection connection, String applicationId) {
        super(connection, applicationId);

        this.connection = connection;
    }

    public final String readSerialNumber() {

        byte[] cmd = { (byte)0x80, (byte)0xCA, (byte)0x9F, (byte)0x7F, (byte)0x00 };
        byte[] result = null;

        String serialNumber = null;

        try {
            connection.open(getAid());
            // A failure in open or exchange leaves result null, so the method returns null.
            result = exchangeApdu(cmd);
        } catch (SeConnectionException se) {
            Log.d("TELMEREX-SDK", "SEConnectionException: " + se.getMessage());
        }

        if (result != null) {
            byte[] sn = new byte[8];

            // The serial is response bytes 13 to 20. A response shorter than 21 bytes throws
            // ArrayIndexOutOfBoundsException, which this method does not catch.
            System.arraycopy( result, 13, sn, 0, 8);

            // Eight bytes give a 16-character hex string.
            serialNumber = ByteArray.bytesToHexString(sn);
        }

        return serialNumber;
    }
}

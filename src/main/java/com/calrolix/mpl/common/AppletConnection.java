package com.calrolix.mpl.common;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;

/**
 * A connection to one applet on a secure element: every call goes to the SeConnection for the
 * applet's AID.
 */
public class AppletConnection
{
    private SeConnection connection;
    private String aid;

    public AppletConnection(SeConnection connection, String aid)
    {
        this.connection = connection;
        this.aid = aid;
    }

    public String getAid()
    {
        return aid;
    }

    /**
     * Sends a command APDU to the applet.
     * @return the response of the SE, the status word in the last two bytes
     */
    public byte[] exchangeApdu(byte[] apdu) throws SeConnectionException
    {
        return connection.exchange(aid, apdu);
    }

    /**
     * Closes the channel to the applet.
     */
    public void close() throws SeConnectionException
    {
        connection.close(aid);
    }
}

// Stand-in for the SIM Alliance Open Mobile API's Session (a library the device provides): hands on
// to the framework's android.se.omapi.Session.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Session
{
    private final android.se.omapi.Session session;

    Session(android.se.omapi.Session session)
    {
        this.session = session;
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException
    {
        android.se.omapi.Channel channel = session.openLogicalChannel(aid);
        return channel == null ? null : new Channel(channel);
    }

    public void closeChannels()
    {
        session.closeChannels();
    }

    public void close()
    {
        session.close();
    }
}

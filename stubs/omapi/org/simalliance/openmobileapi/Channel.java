// Stand-in for the SIM Alliance Open Mobile API's Channel (a library the device provides): hands on
// to the framework's android.se.omapi.Channel.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel
{
    private final android.se.omapi.Channel channel;

    Channel(android.se.omapi.Channel channel)
    {
        this.channel = channel;
    }

    public byte[] transmit(byte[] command) throws IOException
    {
        return channel.transmit(command);
    }

    public byte[] getSelectResponse()
    {
        return channel.getSelectResponse();
    }

    public void close()
    {
        channel.close();
    }
}

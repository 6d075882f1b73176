// Stand-in for the SIM Alliance Open Mobile API's Reader (a library the device provides): hands on
// to the framework's android.se.omapi.Reader.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader
{
    private final android.se.omapi.Reader reader;

    Reader(android.se.omapi.Reader reader)
    {
        this.reader = reader;
    }

    public String getName()
    {
        return reader.getName();
    }

    public boolean isSecureElementPresent()
    {
        return reader.isSecureElementPresent();
    }

    public Session openSession() throws IOException
    {
        return new Session(reader.openSession());
    }

    public void closeSessions()
    {
        reader.closeSessions();
    }
}

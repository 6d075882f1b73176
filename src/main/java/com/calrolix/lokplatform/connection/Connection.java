/*
 * Declares a byte-stream connection: open it from a url string, check whether the device is
 * online, read and write through its streams, then close it.
 */
package com.calrolix.lokplatform.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection
{
	public abstract void openConnection(String url) throws IOException;
	public abstract void closeConnection();
	public abstract boolean isOnline ();
	public abstract InputStream getInputStream () throws IOException;
	public abstract OutputStream getOutputStream() throws IOException;
}

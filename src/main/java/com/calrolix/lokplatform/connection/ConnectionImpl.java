package com.calrolix.lokplatform.connection;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Helper class to open a connection to a url via a socket.
 */
public class ConnectionImpl implements Connection
{
	/**
	 * Timeout in milliseconds.
	 */
	static public final int TIMEOUT = 20000;

	private Socket socket;

	private ConnectivityManager connectivityManager;

	public ConnectionImpl(final ConnectivityManager connMgr)
	{
		this.connectivityManager = connMgr;
		
	}

	@Override
	public void closeConnection()
	{
		try
		{
			socket.close();
		}
		catch (final Exception ex)
		{
			// we don't care about errors at this point
		}
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	@Override
	public boolean isOnline () 
	{
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A network that is still connecting also counts as online, so true does not mean traffic
		// can flow yet.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Open a connection to the given URL in the form "socket://host:port".
	 * 
	 * @param url
	 * 
	 * @throws IOException
	 */
	@Override
	public void openConnection(final String url) throws IOException
	{
		// Only the scheme check ignores case; host and port are cut from the original url.
		final String lowercase = url.toLowerCase();

		if (!lowercase.startsWith("socket://"))
		{
			throw new IOException("Unsupported protocol");
		}

		final String rest = url.substring(9);

		// The first colon splits host from port, so "h:1:2" gives host "h" and port text "1:2",
		// which parseInt rejects.
		final int colonIndex = rest.indexOf(':');
		if (colonIndex == -1)
		{
			throw new IOException("No port specified");
		}

		final int port = Integer.parseInt(rest.substring(colonIndex + 1, rest
				.length()));
		final String host = rest.substring(0, colonIndex);

		socket = new Socket();
		// The 20 second limit covers each blocking read here and the connect below.
		socket.setSoTimeout(TIMEOUT);

		final InetSocketAddress address = new InetSocketAddress(host, port);
		socket.connect(address, TIMEOUT);
	}
}

/*
 * Blocking HTTP GET helper. It percent-encodes each query value as UTF-8 and sends the request
 * with 10-second connect and read timeouts. It returns the body decoded as UTF-8, or null on a
 * non-200 status or any exception. The finally block disconnects any connection that was opened.
 */
package com.taltetro.xzhouse.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpRequest 
{
	/**
	 * GET请求，返回应答内容，失败时返回null。
	 * 地址里的参数值没有编码(可能有中文)，这里逐个按UTF-8编码。
	 */
	public static String get(String url)
	{
		HttpURLConnection conn = null;
		try
		{
			StringBuilder sb = new StringBuilder();
			int index = url.indexOf('?');
			// Without a '?' there are no parameters, and the URL passes through unchanged.
			String[] params = index < 0 ? new String[0] : url.substring(index + 1).split("&");
			sb.append(index < 0 ? url : url.substring(0, index + 1));
			// For example, a=x&y&b=1 is rebuilt as a=x%26y&b=1. The piece y has no '=', so eq is
			// -1, its name part is empty and the whole piece is encoded as part of the previous
			// value.
			for (int i = 0; i < params.length; i++)
			{
				int eq = params[i].indexOf('=');
				// a piece with no '=' is the '&' of a value (a name as typed), not a new parameter
				sb.append(i > 0 ? (eq < 0 ? "%26" : "&") : "").append(params[i], 0, eq + 1);
				// Only the value is encoded; URLEncoder turns spaces into + and non-ASCII text
				// into %XX bytes.
				sb.append(URLEncoder.encode(params[i].substring(eq + 1), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}

/*
 * Sends a POST through HttpURLConnection with a UTF-8 JSON body, optional extra headers and
 * optional Basic authentication. handleJsonRequest is the form without authentication, and
 * handleAuthJsonRequest does the work. The connection is disconnected in finally once it has been
 * opened.
 */
package com.braveto.telmerex.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a JSON body and returns the answer's body, or null when the request fails or the answer is
 * not 200.
 */
public class HttpRequestUtils {

	public static String handleJsonRequest(String url, String json, Map<String, String> headers)
	{
		return handleAuthJsonRequest(url, json, headers, null, null);
	}

	/**
	 * With a user, the request carries Basic authentication of user:password.
	 */
	public static String handleAuthJsonRequest(String url, String json, Map<String, String> headers, String user, String password)
	{
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 65 s to wait for data.
			con.setReadTimeout(65000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			if (headers != null) {
				// These run after Content-Type is set, so a header of that name replaces it.
				for (Map.Entry<String, String> header : headers.entrySet()) {
					con.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (user != null) {
				// Example: user "ann" and password "pw" encode "ann:pw". NO_WRAP keeps the Base64
				// on one line, as a header value needs.
				byte[] authenticationData = (user + ":" + password).getBytes("UTF-8");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authenticationData, Base64.NO_WRAP));
			}

			OutputStream os = con.getOutputStream();
			os.write(json.getBytes("UTF-8"));
			os.close();

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder response = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line;
			// readLine drops line breaks, so a multi-line body comes back joined without them.
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
			in.close();
			return response.toString();
		} catch (IOException e) {
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}

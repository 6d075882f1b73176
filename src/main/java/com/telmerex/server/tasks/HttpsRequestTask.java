package com.telmerex.server.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.telmerex.server.TelmerexServerClient;
import com.telmerex.server.handlers.BaseServerHandler;
import com.telmerex.server.handlers.OperationsHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and sends HTTP requests to the server, receives response, and returns to
 * BaseServerHandler
 */
public final class HttpsRequestTask extends AsyncTask<HttpsURLConnection, Void, JSONObject> {
  private HttpsURLConnection connection;
  private BaseServerHandler handler;
  private JSONObject request;
  private TelmerexServerClient session;

  /**
   * Constructs an HTTP Request Task with the specified connection, handler, request, and session
   * 
   * @param connection
   *          The HTTP connection via which to dispatch the request
   * @param handler
   *          The handler to process the server response
   * @param request
   *          The JSON request to send to server
   * @param sessionClient
   *          The client session object to retrieve session ID information
   */
  public HttpsRequestTask(HttpsURLConnection connection, BaseServerHandler handler, JSONObject request, TelmerexServerClient sessionClient) {
    this.connection = connection;
    this.handler = handler;
    this.request = request;
    this.session = sessionClient;

    try {
      // Logging only; if pretty-printing fails, the fields are already set and the request is
      // still sent.
      Log.d("TAG_TELMEREX_SERVER", "JSON Request: " + request.toString(5));
    } catch (JSONException e) {
      return;
    }
  }

  /**
   * Creates and sends an HTTP request to the server
   * 
   * @return A JSON object containing the server's response to the HTTP request
   */
  private JSONObject sendRequest() {
    StringBuilder response = new StringBuilder();
    BufferedReader in = null;

    try {
      // The body is written and closed before getResponseCode, which sends the request and waits
      // for the reply.
      OutputStream os = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(request.toString());
      writer.flush();
      writer.close();
      os.close();
      Log.d("TAG_TELMEREX_SERVER", "HttpUrlConnectionTask = Response Code: " + connection.getResponseCode());

      // Only OperationsHandler requests update the session cookie. Every Set-Cookie value
      // containing "sessionId" is stored, so the last one wins.
      if (handler instanceof OperationsHandler) {
        List<String> setCookie = connection.getHeaderFields().get("Set-Cookie");
        if (setCookie != null) {
          for (String cookie : setCookie) {
            Log.d("TAG_TELMEREX_SERVER", "HttpUrlConnectionTask = Cookie received");
            if (cookie.contains("sessionId")) {
              Log.d("TAG_TELMEREX_SERVER", "Set session ID");
              session.setSessionCookie(cookie);
            }
          }
        }
      }

      // A non-200 reply is wrapped as {"unauthorisedResponse": {"status": {code, description}}}.
      // BaseServerHandler then finds the status one level down and reports it as a failure, e.g.
      // 401 with its reason phrase.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        int responseCode = connection.getResponseCode();
        String reason = connection.getResponseMessage();
        JSONObject result = new JSONObject();
        JSONObject unauthorisedResponse = new JSONObject();
        JSONObject status = new JSONObject();
        status.put("code", responseCode);
        status.put("description", reason);
        unauthorisedResponse.put("status", status);
        result.put("unauthorisedResponse", unauthorisedResponse);
        return result;
      } else {
        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line = null;
        // Lines are joined without separators; JSON parsing does not depend on them.
        while ((line = in.readLine()) != null) {
          response.append(line);
        }
        return new JSONObject(response.toString());
      }
    } catch (IOException e) {
      // I/O and parse errors return null, which handleResponse reports as "No response from
      // server".
      Log.d("TAG_TELMEREX_SERVER", e.getMessage());
      return null;
    } catch (JSONException e) {
      Log.d("TAG_TELMEREX_SERVER", e.getMessage());
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
      // The connection is disconnected and cleared after one use, so a task sends only once.
      connection.disconnect();
      connection = null;
    }
  }

  /**
   * The connections passed to execute are ignored; the one given to the constructor is used.
   */
  @Override
  protected JSONObject doInBackground(HttpsURLConnection... param) {
    return sendRequest();
  }

  /**
   * Runs on the main thread, so handler and listener callbacks run there too.
   */
  @Override
  protected void onPostExecute(JSONObject response) {
    handler.handleResponse(response);
  }
}

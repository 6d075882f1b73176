package com.telmerex.server.tasks;

import android.os.AsyncTask;

import com.telmerex.server.listeners.HttpResponseListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Sends an HTTP POST request to the server and passes the response to a listener
 */
public final class HttpPostTask extends AsyncTask<CloseableHttpClient, Void, CloseableHttpResponse> {
  /**
   * setRequest must be called before execute.
   */
  private HttpPost request;
  private HttpResponseListener listener;

  /**
   * Constructs an HTTP POST Task with the specified listener
   * 
   * @param listener
   *          The listener to receive the server response
   */
  public HttpPostTask(HttpResponseListener listener) {
    this.listener = listener;
  }

  public void setRequest(HttpPost request) {
    this.request = request;
  }

  /**
   * Sends the HTTP POST request to the server
   * 
   * @return The server's response, or null if the request failed
   */
  private CloseableHttpResponse sendRequest(CloseableHttpClient... client) {
    CloseableHttpResponse response = null;
    try {
      response = client[0].execute(request);
    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    }
    // Only the first client passed to execute is used. Protocol and I/O failures are swallowed and
    // return null.
    return response;
  }

  @Override
  public CloseableHttpResponse doInBackground(CloseableHttpClient... param) {
    return sendRequest(param);
  }

  @Override
  public void onPostExecute(CloseableHttpResponse response) {
    // Runs on the main thread; the listener receives null on failure. The response is not closed
    // here.
    listener.onResponse(response);
  }
}

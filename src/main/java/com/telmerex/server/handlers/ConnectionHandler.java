/*
 * Reports the outcome of a connection request to a ConnectionListener; only the status matters, so
 * a successful body is ignored and failure codes are forwarded unchanged.
 */
package com.telmerex.server.handlers;

import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.server.listeners.BaseListener;

import org.json.JSONObject;

public final class ConnectionHandler extends BaseServerHandler {
  private ConnectionListener listener;

  public ConnectionHandler(BaseListener connectionListener) {
    listener = (ConnectionListener) connectionListener;
  }
  
  @Override
  protected void onFailure(int code, String statusDescription) {
    listener.fail(code, statusDescription);
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    listener.success();
  }
}

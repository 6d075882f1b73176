/*
 * Adapts a server acknowledgement to a ConnectionListener: an OK status becomes success() with the
 * response body unused, and any failure passes its code and description straight through.
 */
package com.telmerex.server.handlers;

import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.server.listeners.BaseListener;

import org.json.JSONObject;

public final class ConnectionAckHandler extends BaseServerHandler {
  private ConnectionListener listener = null;
  
  public ConnectionAckHandler(BaseListener networkListener) {
    listener = (ConnectionListener) networkListener;
  }

  @Override
  protected void onFailure(int errorId, String description) {
    listener.fail(errorId, description);
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    listener.success();
  }
}

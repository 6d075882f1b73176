/*
 * Converts the server's answer to a wallet registration into a RegisterWalletListener call
 * carrying a wallet instance ID and a token; BaseServerHandler picks onSuccess for an OK status
 * and onFailure otherwise.
 */
package com.telmerex.server.handlers;

import android.util.Log;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.telmerex.server.listeners.BaseListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterWalletHandler extends BaseServerHandler {
  private RegisterWalletListener listener = null;
  
  public RegisterWalletHandler(BaseListener registrationListener) {
    listener = (RegisterWalletListener) registrationListener;
  }

  @Override
  protected void onFailure(int errorId, String description) {
    // WALLET_ALREADY_REGISTERED is treated as success, with true and both values null.
    if (errorId == StatusCodes.WALLET_ALREADY_REGISTERED) {
      listener.success(true, null, null);
    } else {
      listener.fail(errorId, description);
    }
    
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    String token = null;
    String instanceId = null;
    
    // Each field is read on its own: a missing key or a non-string value, JSON null included,
    // leaves that field null while the other is still read, and the listener is called afterwards
    // either way.
    try {
      Object object = null;
      if (jsonObject.has("walletInstanceId")) {
        object = jsonObject.get("walletInstanceId");
        if (object instanceof String) {
          instanceId = (String) object;
        }
      }
      
      if (jsonObject.has("token")) {
        object = jsonObject.get("token");
        if (object instanceof String) {
          token = (String) object;
        }
      }
    } catch (JSONException je) {
      Log.w("TAG_TELMEREX_SERVER", "Issue getting data from JSON", je);
    }
    listener.success(false, instanceId, token);
  }
}

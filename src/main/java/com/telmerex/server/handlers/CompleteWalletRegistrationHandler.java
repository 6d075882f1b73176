/*
 * Turns the server's reply to completing a wallet registration into a call on the listener:
 * BaseServerHandler routes an OK status to onSuccess and any other status to onFailure.
 */
package com.telmerex.server.handlers;

import android.util.Base64;
import android.util.Log;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.CompleteWalletRegistrationListener;
import com.telmerex.server.listeners.BaseListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompleteWalletRegistrationHandler extends BaseServerHandler {
  private CompleteWalletRegistrationListener listener = null;
 
  public CompleteWalletRegistrationHandler(BaseListener completeWalletRegListener) {
    this.listener = (CompleteWalletRegistrationListener) completeWalletRegListener;
  }

  @Override
  protected void onFailure(int errorId, String description) {
    // An already-registered wallet counts as success, reported with true and no device ID, instead
    // of as a failure.
    if (errorId == StatusCodes.WALLET_ALREADY_REGISTERED) {
      listener.success(true, null);
    } else {
      listener.fail(errorId, description);
    }
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    byte[] deviceId = null;

    if (jsonObject.has("deviceId")) {
      try {
        Object object = jsonObject.get("deviceId");
        if (object instanceof String) {
          // deviceId stays null when the key is missing or its value is not a string; otherwise
          // the Base64 text is decoded to raw bytes.
          deviceId = Base64.decode(String.valueOf(object).getBytes(), Base64.DEFAULT);
        }
      } catch (JSONException je) {
        Log.w("TAG_TELMEREX_SERVER", "Issue getting Device ID from JSON", je);
      }
    }
    listener.success(false, deviceId);
  }
}

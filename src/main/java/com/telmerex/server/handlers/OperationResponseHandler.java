/*
 * Delivers an operation result to a StatusListener: on an OK status it reads the operation ID, the
 * Base64 data and the status itself from the object that carried the status, and passes all three
 * on.
 */
package com.telmerex.server.handlers;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.telmerex.server.listeners.BaseListener;
import com.telmerex.server.listeners.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationResponseHandler extends BaseServerHandler {
  private StatusListener listener;

  public OperationResponseHandler(BaseListener networkListener) {
    listener = (StatusListener) networkListener;
  }

  @Override
  protected void onFailure(int errorId, String description) {
    listener.fail(errorId, description);
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    Status status = null;
    // optLong gives 0 when operationId is absent or not numeric, so the listener is still called
    // without a real ID.
    long operationId = jsonObject.optLong("operationId");
    byte[] data = Base64.decode(jsonObject.optString("data"), Base64.DEFAULT);

    try {
      JSONObject jObject = jsonObject.getJSONObject("status");
      Gson gson = new Gson();
      status = gson.fromJson(jObject.toString(), Status.class);
    } catch (JSONException je) {
      Log.w("TAG_TELMEREX_SERVER", "Issue getting Status from JSON", je);
    }

    listener.onStatusReceived(status, operationId, data);
  }
}

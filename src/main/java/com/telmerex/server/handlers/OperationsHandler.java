/*
 * Reads which operation the server asks for and hands it to an OperationsListener as an Operations
 * constant; any status or parsing failure goes to the listener's fail method.
 */
package com.telmerex.server.handlers;

import com.elrevia.params.Operations;
import com.elrevia.params.StatusCodes;
import com.telmerex.server.listeners.BaseListener;
import com.telmerex.server.listeners.OperationsListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationsHandler extends BaseServerHandler {
  private OperationsListener listener = null;
  
  public OperationsHandler(BaseListener operationsListener) {
    listener = (OperationsListener) operationsListener;
  }

  @Override
  protected void onFailure(int errorId, String description) {
    listener.fail(errorId, description);
  }
  
  @Override
  protected void onSuccess(JSONObject jsonObject) {
    try {
      // A missing operation field is reported straight to the listener with
      // SERVER_INVALID_RESPONSE, even though the status itself was OK.
      if (jsonObject.has("operation")) {
        // valueOf needs the exact constant name; an unknown name throws IllegalArgumentException,
        // which is reported as a failure.
        Operations operation = Operations.valueOf(jsonObject.getString("operation"));
        listener.onOperations(operation);
      } else {
        listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Operation not returned by server.");
      }
    } catch (JSONException | IllegalArgumentException je) {
      listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Incorrectly formatted response from server");
    }
  }
}

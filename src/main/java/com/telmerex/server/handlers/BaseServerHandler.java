package com.telmerex.server.handlers;

import android.util.Log;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for response handlers: handleResponse parses the status, then dispatches to onSuccess or
 * onFailure.
 */
public abstract class BaseServerHandler {
  /**
   * Holds the JSON object that directly contains "status"; set by parseStatus and passed to
   * onSuccess.
   */
  private JSONObject response = null;
  
  /**
   * Handles successful responses from the server
   * 
   * @param jsonObject
   *          The JSON response to handle
   */
  protected abstract void onSuccess(JSONObject jsonObject);
  
  /**
   * Handles errors resulting from a server communications call
   * 
   * @param code
   *          The error code to handle
   * @param statusDescription
   *          A human-readable description of the error
   */
  protected abstract void onFailure(int code, String statusDescription);

  /**
   * Parses the status response received from the server
   * 
   * @param jsonObject
   *          The JSON response to parse
   * @return The status object parsed from the server repsonse
   */
  private Status parseStatus(JSONObject jsonObject) {
    Status status = null;

    try {
      Log.d("TAG_TELMEREX_SERVER", "BaseServerHandler - JSON Response:" + jsonObject.toString(5));
      // The status may be at top level or one level down under a wrapper key, e.g.
      // {"unauthorisedResponse": {"status": ...}} from HttpsRequestTask. Any other key whose value
      // is not an object throws and ends in the catch.
      for (Iterator<?> iter = jsonObject.keys(); iter.hasNext();) {
        String key = (String) iter.next();
        if (key.equals("status")) {
          response = jsonObject;
          break;
        } else {
          response = jsonObject.getJSONObject(key);
          Log.d("TAG_TELMEREX_SERVER", "BaseServerHandler - JSON Top Level Object:\n" + response.toString(5));
        }
      }
      JSONObject jsonStatus = (JSONObject) response.get("status");
      Gson gson = new Gson();
      status = gson.fromJson(jsonStatus.toString(), Status.class);
    } catch (JSONException jsonException) {
      onFailure(StatusCodes.SERVER_INVALID_RESPONSE, "Incorrectly formatted response from server");
    }
    return status;
  }

  /**
   * Processes the response and invokes appropriate listener method
   * 
   * @param jsonObject
   *          The JSON response to handle
   */
  public void handleResponse(JSONObject jsonObject) {
    boolean success = false;
    Status status = null;

    if (jsonObject != null) {
      try {
        status = parseStatus(jsonObject);
        if (status != null) {
          Log.d("TAG_TELMEREX_SERVER", "BaseServerHandler - Status Response (CODE):" + status.getCode());
          Log.d("TAG_TELMEREX_SERVER", "BaseServerHandler - Status Response (DESC):" + status.getDescription());
        }
        // Only status code 29000 counts as success; any other code goes to onFailure with the
        // server's code and description.
        if (status != null && status.getCode() == StatusCodes.OK) {
          success = true;
        }
      } finally {
        // Dispatch sits in finally, so it happens even if parsing throws an unchecked exception,
        // which then still propagates.
        if (success) {
          onSuccess(response);
        } else {
          if (status != null) {
            onFailure(status.getCode(), status.getDescription());
          } else {
            onFailure(StatusCodes.SERVER_INVALID_RESPONSE, "Response does not contain status");
          }
        }
      }
    } else {
      // HttpsRequestTask passes null after I/O or JSON errors.
      onFailure(StatusCodes.SERVER_INVALID_RESPONSE, "No response from server");
    }
  }

}

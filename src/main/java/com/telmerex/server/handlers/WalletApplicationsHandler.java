/*
 * Builds wallet applications from a successful server reply and hands them to a
 * WalletApplicationsListener. onSuccess walks the walletApplications array, parses each entry's
 * metadata through parseMetadata and parseMetadataValue, converts text fields to enum values and
 * constructs a WalletApplication. An entry that fails to parse is logged and dropped, so the
 * listener may get fewer apps than were sent, or an empty list.
 */
package com.telmerex.server.handlers;

import android.util.Log;

import com.elrevia.params.AppStatus;
import com.elrevia.params.SeType;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.telmerex.server.listeners.BaseListener;
import com.telmerex.server.listeners.WalletApplicationsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletApplicationsHandler extends BaseServerHandler {
  private WalletApplicationsListener listener = null;

  public WalletApplicationsHandler(BaseListener walletApplicationsListener) {
    listener = (WalletApplicationsListener) walletApplicationsListener;
  }

  /**
   * Lower-cases and strips underscores so names compare alike, e.g. "Card_Type" becomes
   * "cardtype".
   */
  private static String normalizeName(String str) {
    return str.toLowerCase().replace("_", "");
  }

  /**
   * Each meta entry is stored by its normalized name: a non-empty listValue is kept as a list of
   * strings, otherwise the single value comes from parseMetadataValue. A systemParamName sets a
   * field on the WalletMetadata, a customParamName goes into the custom map, and an entry with
   * neither is skipped.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static WalletMetadata parseMetadata(JSONObject walletAppMetadata) throws JSONException {
    JSONArray metaObj = walletAppMetadata.getJSONArray("meta");
    Map<String, Object> customFieldsMap = new HashMap<>();
    boolean isList = false;
    Object[] tempListArray = null;
    WalletMetadata wMetadata = new WalletMetadata();

    for (int i = 0; i < metaObj.length(); i++) {
      JSONObject jObj = metaObj.getJSONObject(i);
      // isList is reset per entry so a previous list never carries into the next one;
      // tempListArray is only read when isList was just set.
      isList = false;
      if (!jObj.isNull("listValue")) {
        // An empty listValue array counts as no list, so the entry falls through to its single
        // value.
        if (!jObj.getJSONArray("listValue").toString().equals("[]")) {
          isList = true;
          JSONArray jsonArray = jObj.getJSONArray("listValue");
          tempListArray = new Object[jsonArray.length()];
          for (int j = 0; j < jsonArray.length(); j++) {
            tempListArray[j] = jsonArray.get(j).toString();
          }
        }
      }

      if (!jObj.isNull("systemParamName")) {
        String fieldName = jObj.getString("systemParamName");
        if (isList) {
          wMetadata.setListField(normalizeName(fieldName), Arrays.asList(tempListArray));
        } else {
          wMetadata.setField(normalizeName(fieldName), parseMetadataValue(jObj));
        }
      } else if (!jObj.isNull("customParamName")) {
        String customFieldName = jObj.getString("customParamName");
        if (isList) {
          // Custom list values go into the map as an Object array, whereas system list fields get
          // a List.
          customFieldsMap.put(normalizeName(customFieldName), tempListArray);
        } else {
          customFieldsMap.put(normalizeName(customFieldName), parseMetadataValue(jObj));
        }
      }
    }

    wMetadata.setCustomParameters(customFieldsMap);

    return wMetadata;
  }

  /**
   * Returns the first non-null of base64BinaryValue, stringValue and longValue in that order, or
   * null when all are null or absent; a missing value object throws JSONException.
   */
  private static Object parseMetadataValue(JSONObject jObj) throws JSONException {
    JSONObject jsonNestedObj = jObj.getJSONObject("value");

    String[] nestedObjKeys = {"base64BinaryValue", "stringValue", "longValue"};
    int i = 0;
    while (i < nestedObjKeys.length) {
      if (!jsonNestedObj.isNull(nestedObjKeys[i])) {
        return jsonNestedObj.get(nestedObjKeys[i]);
      }
      i++;
    }
    return null;
  }

  @Override
  protected void onFailure(int code, String statusDescription) {
    listener.fail(code, statusDescription);
  }

  @Override
  protected void onSuccess(JSONObject jsonObject) {
    JSONArray walletAppArr = null;
    try {
      // Without a walletApplications array the listener gets fail and the method returns before
      // onApplicationsReceived.
      if (jsonObject.has("walletApplications")) {
        walletAppArr = jsonObject.getJSONArray("walletApplications");
      } else {
        listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Wallet applications not returned by server.");
        return;
      }
    } catch (JSONException je) {
      listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Incorrectly formatted response from server");
      return;
    }

    int numApps = walletAppArr.length();
    List<WalletApplication> receivedApps = new ArrayList<>();

    for (int i = 0; i < numApps; i++) {
      WalletApplication walletObj;
      try {
        // Entries whose metadata is missing or null keep an empty WalletMetadata.
        WalletMetadata metadata = new WalletMetadata();
        JSONObject jObj = walletAppArr.getJSONObject(i);
        if (!jObj.isNull("metadata")) {
          metadata = parseMetadata(jObj.getJSONObject("metadata"));
        }

        // qualifier defaults to 0 when absent or null.
        int qualifier = 0;
        if (jObj.has("qualifier") && !jObj.isNull("qualifier")) {
          qualifier = jObj.getInt("qualifier");
        }

        // Status and technology names are reduced to lower-case letters and digits before lookup,
        // e.g. "In-Progress 2" becomes "inprogress2"; seType is passed unchanged.
        String sCleanAppStatus = jObj.getString("appStatus").replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim();
        String sCleanTechName = jObj.getString("technologyName").replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim();
        walletObj = new WalletApplication(jObj.getString("walletAppId"),
                                          jObj.getString("parentId"),
                                          AppStatus.fromString(sCleanAppStatus),
                                          jObj.getString("metadataVersion"),
                                          metadata,
                                          Technologies.fromString(sCleanTechName),
                                          SeType.fromString(jObj.getString("seType")), qualifier);
        receivedApps.add(walletObj);
        Log.d("TAG_TELMEREX_SERVER", "SDRH: Wallet App created: " + walletObj.toString());
        Log.d("TAG_TELMEREX_SERVER", "SDRH: Wallet Metadata created: " + metadata.toString());
      } catch (JSONException je) {
        // Only this entry is skipped; the loop continues with the next one.
        Log.e("TAG_TELMEREX_SERVER", "Error constructing Wallet Application, Invalid JSON", je);
      } catch (IllegalArgumentException iae) {
        Log.e("TAG_TELMEREX_SERVER", "Error constructing Wallet Application from response", iae);
      }
    }

    listener.onApplicationsReceived(receivedApps);
  }

}

/*
 * Builds JSON request bodies by string concatenation for four remote web methods and sends each
 * through HttpRequestUtils, returning the response as a String. Registration goes to the wallet
 * server and authenticates with a user name and password, while the three device calls go to the
 * core server and authenticate with an APIKEY header. Every request identifies the device by the
 * same prefixed user id, and the wallet id is added to the registration and eligibility requests.
 * All configuration is held in static constants, so the methods keep no mutable state.
 */
package com.braveto.telmerex.webapi;

import com.braveto.telmerex.util.HttpRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class TelmerexJsonAPI {

	/**
	 * Put in front of every user id before it enters a request, so user "42" is sent as
	 * "custom#42"; the four methods apply it the same way, so they all address one device
	 * identifier.
	 */
	private static final String USER_PREFIX = "custom#";

	// iCS (IdConnect Core Server)
	private static final String APIKEY = "YOUR_API_KEY";
	/**
	 * The URL ends with a slash, so appending a web method name such as IsMobileDeviceEligible
	 * gives the full endpoint.
	 */
	private static final String IDCONNECT_CORE_API_URL = "https://api.legicidconnect.com/idconnect/ConnectCore/";

	// WalletServer
	private static final String IDCONNECT_WALLETSERVER_API_URL = "https://api.legicidconnect.com/idconnect/WalletServer/";
	/**
	 * These credentials go only to handleAuthJsonRequest for the wallet server; core server calls
	 * send APIKEY as a header instead.
	 */
	private static final String IDCONNECT_USER = "YOUR_IDCONNECT_USER";
	private static final String IDCONNECT_PASSWORD = "YOUR_IDCONNECT_PASSWORD";
	private static final String WALLET_ID = "YOUR_WALLET_ID";

	
	/**
	 * Sends the prefixed user as publicSEId with the wallet id; null is passed where the core
	 * calls pass their header map, so this request carries no APIKEY and relies on the
	 * credentials.
	 */
	public static String prepareRegistration(String user)
	{
		String webMethod = "PrepareDirectWalletRegistration";
		String requestURL = IDCONNECT_WALLETSERVER_API_URL+webMethod;

		StringBuilder requestJson = new StringBuilder();

		requestJson.append("{");
		requestJson.append("  \"prepareDirectWalletRegistrationRequest\": {");
		requestJson.append("    \"walletId\": \"");
		requestJson.append(WALLET_ID);
		requestJson.append("\",");
		requestJson.append("    \"publicSEId\": \"");
		requestJson.append(USER_PREFIX+user);
		requestJson.append("\"");
		requestJson.append("  }");
		requestJson.append("}");

		return HttpRequestUtils.handleAuthJsonRequest(requestURL, requestJson.toString(), null, IDCONNECT_USER, IDCONNECT_PASSWORD);
	}
	
	/**
	 * Asks the core server whether the device stored under the prefixed user is eligible for the
	 * "ble" technology in this wallet.
	 */
	public static String isMobileDeviceEligible(String user)
	{
		String webMethod = "IsMobileDeviceEligible";
		String requestURL = IDCONNECT_CORE_API_URL+webMethod;
		
		StringBuilder requestJson = new StringBuilder();
		
		requestJson.append("{");
		requestJson.append("  \"isMobileDeviceEligibleRequest\": {");
		requestJson.append("    \"device\": {");
		requestJson.append("      \"deviceNumber\": \"");
		requestJson.append(USER_PREFIX+user);
		requestJson.append("\"");
		requestJson.append("    },");
		requestJson.append("    \"technologyName\": \"ble\",");
		requestJson.append("    \"walletId\": \"");
		requestJson.append(WALLET_ID);
		requestJson.append("\"");
		requestJson.append("  }");
		requestJson.append("}");
		
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("APIKEY", APIKEY);
		
		return HttpRequestUtils.handleJsonRequest(requestURL, requestJson.toString(), headerMap);
	}
	
	public static String writeDataToDevice(String user, int qualifier, String data)
	{
		// the application data is sent base64-encoded
		Base64 base64 = new Base64();
		// Base64 output contains only letters, digits, '+', '/' and '=', so quotes in data cannot
		// break the JSON string; for example "hi" is sent as "aGk=".
		String encodeData = base64.encodeAsString(data.getBytes());
		
		String webMethod = "WriteDataToDevice";
		String requestURL = IDCONNECT_CORE_API_URL + webMethod;

		StringBuilder requestJson = new StringBuilder();
		
		requestJson.append("{");
		requestJson.append("  \"writeDataToDeviceRequest\": {");
		requestJson.append("    \"device\": {");
		requestJson.append("      \"deviceNumber\": \"");
		requestJson.append(USER_PREFIX+user);
		requestJson.append("\"");
		requestJson.append("    },");
		requestJson.append("    \"qualifier\": \"");
		// The int is written inside quotes, so qualifier 3 is sent as the JSON string "3", not a
		// number.
		requestJson.append(qualifier);
		requestJson.append("\",");
		requestJson.append("    \"technologyName\": \"ble\",");
		requestJson.append("    \"mediaDefinitionId\": \"0\",");
		requestJson.append("    \"writeApplications\": {");
		requestJson.append("      \"writeApplication\": [");
		requestJson.append("        {");
		requestJson.append("          \"customerAppId\": \"kabaRoomKey\",");
		requestJson.append("          \"data\": \"");
		requestJson.append(encodeData);
		requestJson.append("\",");
		requestJson.append("          \"offset\": \"0\"");
		requestJson.append("        }");
		requestJson.append("      ]");
		requestJson.append("    },");
		requestJson.append("    \"metas\": {");
		requestJson.append("      \"meta\": [");
		requestJson.append("        {");
		requestJson.append("          \"handlerParamName\": \"keyDeriveInfo\",");
		requestJson.append("          \"value\": {");
		// This meta value is fixed and is sent unchanged on every write, whatever the user,
		// qualifier or data.
		requestJson.append("            \"base64BinaryValue\": \"YWJjZA==\"");
		requestJson.append("          }");
		requestJson.append("        }");
		requestJson.append("      ]");
		requestJson.append("    }");
		requestJson.append("  }");
		requestJson.append("}");
		
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("APIKEY", APIKEY);
		
		return HttpRequestUtils.handleJsonRequest(requestURL, requestJson.toString(), headerMap);
	}
	
	/**
	 * Builds the device and qualifier fields exactly as writeDataToDevice does and uses the same
	 * customerAppId and mediaDefinitionId, so both calls name the same application entry.
	 */
	public static String removeAppsFromDevice(String user, int qualifier)
	{
		String webMethod = "RemoveAppsFromDevice";
		String requestURL = IDCONNECT_CORE_API_URL + webMethod;
		
		StringBuilder requestJson = new StringBuilder();
		
		requestJson.append("{");
		requestJson.append("  \"removeAppsFromDeviceRequest\": {");
		requestJson.append("    \"mediaDefinitionId\": \"0\",");
		requestJson.append("    \"customerAppId\": \"kabaRoomKey\",");
		requestJson.append("    \"device\": {");
		requestJson.append("      \"deviceNumber\": \"");
		requestJson.append(USER_PREFIX+user);
		requestJson.append("\"");
		requestJson.append("    },");
		requestJson.append("    \"qualifier\": \"" + qualifier + "\",");
		requestJson.append("    \"technologyName\": \"ble\"");
		requestJson.append("  }");
		requestJson.append("}");
		
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("APIKEY", APIKEY);
		
		return HttpRequestUtils.handleJsonRequest(requestURL, requestJson.toString(), headerMap);
	}
}

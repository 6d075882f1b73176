package com.telmerex.server;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.CompleteWalletRegistrationListener;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.telmerex.server.handlers.BaseServerHandler;
import com.telmerex.server.handlers.CompleteWalletRegistrationHandler;
import com.telmerex.server.handlers.ConnectionAckHandler;
import com.telmerex.server.handlers.ConnectionHandler;
import com.telmerex.server.handlers.OperationResponseHandler;
import com.telmerex.server.handlers.OperationsHandler;
import com.telmerex.server.handlers.RegisterWalletHandler;
import com.telmerex.server.handlers.WalletApplicationsHandler;
import com.telmerex.server.listeners.OperationsListener;
import com.telmerex.server.listeners.StatusListener;
import com.telmerex.server.listeners.WalletApplicationsListener;
import com.telmerex.server.tasks.HttpsRequestTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for creating and executing connection tasks. The
 * {@link TelmerexServerClient} acts as proxy between the {@link HttpsRequestTask}
 * and the requesting class. To call this requesting class, a
 * {@link BaseServerHandler} instance has to be provided that handles the
 * response.
 */
public final class TelmerexServerClient {

    /**
     * Holds the base url to where all requests have to be send to
     */
    public String serverUrl = null;

    /**
     * Http username needed for authentication
     */
    private String username = null;

    /**
     * Http password needed for authentication
     */
    private String password = null;

    /**
     * Cached session cookie, sent instead of the basic authentication header
     * when requested
     */
    private String sessionCookie = null;

    private HttpsRequestTask task;
    private Gson gson;

    /**
     * Constructor globally disables the keep-alive feature.
     *
     * @param context
     */
    public TelmerexServerClient(Context context) {
        // disables KeepAlive globally
        System.setProperty("http.keepAlive", "false");

        // the returned service is not used
        context.getSystemService(Context.TELEPHONY_SERVICE);

        gson = new Gson();
    }

    /**
     * This method tries to open a https-connection to the specified url. It
     * sets a custom socket factory and initializes several parameters.
     *
     * @param url    - the url to where the connection should be opened
     * @param method - http method, either GET or POST
     * @param cookie - cookie sent instead of the basic authentication header,
     *               or null to authenticate with username and password
     * @return Instance of the open connection, or null if it could not be set up
     * @throws ServerParamException if the url, server url, username or password is missing
     */
    private HttpsURLConnection openConnection(URL url, String method, String cookie)
            throws ServerParamException {
        HttpsURLConnection con = null;
        // throw ServerParamException and return no connection object, because
        // needed parameters are not given
        if (url == null || serverUrl == null || username == null || password == null) {
            throw new ServerParamException(serverUrl != null, username != null, password != null);
        } else {
            try {
                TlsSocketFactory sf = new TlsSocketFactory();
                Log.d("TAG_TELMEREX_SERVER", "Starting request to: " + url.toString());

                // initialize connection object
                con = (HttpsURLConnection) url.openConnection();

                // use the custom socket factory for the connection
                con.setSSLSocketFactory(sf);

                // set connection parameters
                con.setReadTimeout(65000);
                con.setConnectTimeout(15000);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestMethod(method);


                con.setDoOutput(true);

                // use the cookie if one is given, otherwise
                // make normal authentication with username and password
                if (cookie == null) {
                    byte[] authenticationData = (this.username + ":" + this.password).getBytes("UTF-8");
                    con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authenticationData, Base64.NO_WRAP));
                    Log.d("TAG_TELMEREX_SERVER", "Connection with Auth Header");
                } else {
                    con.setRequestProperty("Cookie", cookie);
                    Log.d("TAG_TELMEREX_SERVER", "Connection with Cookie Header");
                }
            } catch (IOException e) {
                Log.d("TAG_TELMEREX_SERVER", e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                Log.d("TAG_TELMEREX_SERVER", e.getMessage());
            } catch (KeyManagementException e) {
                Log.d("TAG_TELMEREX_SERVER", e.getMessage());
            }
            return con;
        }
    }

    /**
     * This method starts a task to do the communication with the server. It is
     * used internally to send all needed requests to the server. After its
     * completion it will send the retrieved results to the associated handler.
     *
     * @param connection - set up connection to the server
     * @param handler    - handler that should be used as callback after request is
     *                   completed
     * @param postData   - http post body data
     */
    private void startConnectionTask(HttpsURLConnection connection, BaseServerHandler handler, JSONObject postData) {
        // run task dedicated to communication with the server
        task = new HttpsRequestTask(connection, handler, postData, this);
        task.execute();
        Log.d("TAG_TELMEREX_SERVER", "startConnectionTask: Executing");
    }

    /************************************************************************************************************************************
     * REQUEST METHODS
     */

    public final void cancelRequest() {
        // cancel running connection task
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Synchronizes the application instances between the device and the server
     */
    public final void synchDeviceFromWallet(WalletApplicationsListener listener, String walletInstanceId, List<WalletApplicationInfo> walletApplicationInfo, boolean useCookie) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/SynchDeviceFromWallet");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", (useCookie) ? this.sessionCookie : null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();
        JSONArray walletApplications = new JSONArray();
        try {
            if (walletApplicationInfo != null) {
                for (WalletApplicationInfo walletApp : walletApplicationInfo) {
                    JSONObject applicationInfo = new JSONObject(gson.toJson(walletApp));
                    Log.d("TAG_TELMEREX_SERVER", "SyncDevice, info object: " + applicationInfo.toString(5));
                    walletApplications.put(applicationInfo);
                }
            }
            parent.put("walletInstanceId", walletInstanceId);
            parent.put("walletApplicationInfo", walletApplications);
            requestBody.put("synchDeviceFromWalletRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new WalletApplicationsHandler(listener), requestBody);
    }

    /**
     * Initiates the wallet registration on the server
     */
    public final void initiateWalletRegistration(RegisterWalletListener listener, String registrationId, String walletId,
                                                 String publicSeId, PushTypes pushType, String cud, List<ProfileIDs> ids, String sdkVersion, List<Property> info, ConfirmationMethod confirmMethod) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/InitiateWalletRegistration");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();
        boolean cudProfile = false;
        JSONArray originalInfo = new JSONArray();
        JSONArray profileIds = new JSONArray();
        try {
            // Creating Json array of Property.
            // Format: [p0, p1, p2]
            for (Property p : info) {
                JSONObject pObject = new JSONObject();
                pObject.put("key", p.getKey());
                pObject.put("value", p.getValue());
                originalInfo.put(pObject);
            }

            // Creating Json array of ProfileIds
            // Format: [id1, id2, id3]
            for (ProfileIDs id : ids) {
                if (id == ProfileIDs.SMC_DEFI) {
                    // Only set CUD if the provided profileIds contain defi
                    cudProfile = true;
                }
                profileIds.put(id.getType());
            }

            parent.put("walletId", walletId);
            parent.put("registrationId", registrationId);
            parent.put("pushType", pushType.getPushTypeName());
            parent.put("profileId", profileIds);
            parent.put("sdkVersion", sdkVersion);
            parent.put("info", originalInfo);
            parent.put("publicSEId", publicSeId);
            parent.put("confirmationMethod", confirmMethod.getType());

            if (cudProfile) {
                parent.put("cud", cud);
            }

            requestBody.put("initiateWalletRegistrationRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
            return;
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new RegisterWalletHandler(listener), requestBody);
    }

    /**
     * This method completes the registration of the device by sending the
     * wallet instance id and token to the server.
     */
    public final void registerWallet(CompleteWalletRegistrationListener listener, String walletInstanceId,
                                     String token) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/RegisterWallet");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();

        try {
            parent.put("walletInstanceId", walletInstanceId);
            parent.put("token", token);

            requestBody.put("registerWalletRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }
        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new CompleteWalletRegistrationHandler(listener), requestBody);
    }

    /**
     * Sends an ExchangeSEData request for the given wallet instance
     */
    public final void exchangeSeData(StatusListener listener, String walletInstanceId, boolean useCookie) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/ExchangeSEData");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", (useCookie) ? this.sessionCookie : null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();
        try {
            parent.put("walletInstanceId", walletInstanceId);
            requestBody.put("exchangeSEDataRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }
        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new OperationResponseHandler(listener), requestBody);
    }

    /**
     * Retrieves the next operation from the server. Passes results to
     * listener. The session cookie is sent when useBasicAuth is false.
     */
    public final void nextOperation(OperationsListener listener, String walletInstanceId, boolean useBasicAuth) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/NextOperation");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", (!useBasicAuth) ? this.sessionCookie : null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();

        try {
            parent.put("walletInstanceId", walletInstanceId);
            requestBody.put("nextOperationRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }
        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new OperationsHandler(listener), requestBody);
    }

    /**
     * Removes the application from the server
     */
    public final void removeAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletApplicationId) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/RemoveAppFromWallet");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();

        try {
            parent.put("walletInstanceId", walletInstanceId);
            parent.put("walletAppId", walletApplicationId);
            requestBody.put("removeAppFromWalletRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new ConnectionHandler(listener), requestBody);
    }

    /**
     * Sync application from device to server.
     */
    public final void addAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletApplicationId) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/AddAppFromWallet");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();

        try {
            parent.put("walletInstanceId", walletInstanceId);
            parent.put("walletAppId", walletApplicationId);
            requestBody.put("addAppFromWalletRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new ConnectionHandler(listener), requestBody);
    }

    /**
     * Exchanges SEDataResult from device to server.
     */
    public final void exchangeSeDataResult(ConnectionListener listener, long operationId, byte[] encodedData, boolean useCookie) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/ExchangeSEDataResult");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", (useCookie) ? this.sessionCookie : null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();

        try {
            String base64Encode = Base64.encodeToString(encodedData, Base64.DEFAULT);

            parent.put("operationId", operationId);
            parent.put("data", base64Encode);

            requestBody.put("exchangeSEDataResultRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new ConnectionHandler(listener), requestBody);
    }

    /**
     * UpdatePushID sent from device to server.
     *
     * Sends the registrationId, walletInstanceId and push type name.
     */
    public final void updatePushId(ConnectionListener listener, String walletInstanceId, String registrationId, PushTypes pushType) throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/UpdatePushId");
        } catch (MalformedURLException e) {
            url = null;
        }
        HttpsURLConnection connection = this.openConnection(url, "POST", null);

        // create JsonObject provided in the http-body
        JSONObject requestBody = new JSONObject();
        JSONObject parent = new JSONObject();
        try {
            parent.put("registrationId", registrationId);
            parent.put("walletInstanceId", walletInstanceId);
            parent.put("pushType", pushType.getPushTypeName());
            requestBody.put("updatePushIdRequest", parent);
        } catch (JSONException e) {
            Log.d("TAG_TELMEREX_SERVER", e.getMessage());
        }

        // start connection thread with assigned listener and jsonObject
        this.startConnectionTask(connection, new ConnectionAckHandler(listener), requestBody);
    }

    /************************************************************************************************************************************
     * Basic Getters and Setters
     */

    /**
     * Caches Session Cookie
     */
    public final void setSessionCookie(String cookieId) {
        this.sessionCookie = cookieId;
    }

    public final String getUsername() {
        return this.username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }
}

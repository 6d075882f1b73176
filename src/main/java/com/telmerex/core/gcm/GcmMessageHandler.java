package com.telmerex.core.gcm;

import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.server.exceptions.ServerParamException;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.tlv.ApplicationInfo;

/**
 * Handles a push message that names an application on the SD card: the application is selected
 * on the SE and the result goes to the SDK's ActivationListener, which tears the SDK down when it
 * was started only for this message. A running SDK then asks the server for the next operation.
 */
public final class GcmMessageHandler {

    private SeConnection connection;
    private TelmerexSdk sdk;
    private boolean appNotRunning;
    private String serverUrl;

    public GcmMessageHandler(SeConnection connection, TelmerexSdk sdk, boolean appNotRunning, String serverUrl) {
        this.connection = connection;
        this.sdk = sdk;
        this.appNotRunning = appNotRunning;
        this.serverUrl = serverUrl;
    }

    public void handle(ApplicationInfo applicationInfo) {
        String aid = applicationInfo.getAid();
        Log.d("TELMEREX-SDK", "GCM message for " + aid + " from " + serverUrl);
        try {
            connection.open(aid);
            connection.close(aid);
        } catch (SeConnectionException e) {
            sdk.onActivationFailed(e, appNotRunning);
            return;
        }
        sdk.onActivationChanged(true, appNotRunning);
        if (!appNotRunning) {
            try {
                sdk.nextOperation(false);
            } catch (ServerParamException e) {
                Log.w("TELMEREX-SDK", "GCM message - server configuration error", e);
            }
        }
    }
}

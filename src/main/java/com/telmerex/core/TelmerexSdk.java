/*
 * Holds the single SDK instance, which ties persistent storage, the server client and secure
 * element connections together. Construction loads the stored wallet ID, push token and server
 * credentials, then opens the BLE plugin connection. The sync loop is driven by nextOperation,
 * which runs only while registrationInProgress, cardsSyncing and exchangeInProgress are all clear.
 * SynchroniseCallback, ExchangeListener, SeExchangeCallback and the fetchCards listener each clear
 * their flag and call nextOperation again. Activation, deactivation and plugin commands each build
 * a connection in the shared technology field through TechnologyFactory.
 */
package com.telmerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.PlatformFactory;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Operations;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.CompleteWalletRegistrationListener;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.bleplugin.PluginConnection;
import com.telmerex.core.callback.ActivationListener;
import com.telmerex.core.callback.StringCallback;
import com.telmerex.core.connection.BleConnection;
import com.telmerex.core.connection.CardletControl;
import com.telmerex.core.connection.TechnologyFactory;
import com.telmerex.core.gcm.GcmMessageHandler;
import com.telmerex.core.tlv.ApplicationInfo;
import com.telmerex.core.storage.StorageManager;
import com.telmerex.core.task.BleStateTask;
import com.telmerex.core.task.TechnologyDetectTask;
import com.telmerex.server.TelmerexServerClient;
import com.telmerex.server.listeners.OperationsListener;
import com.telmerex.server.listeners.WalletApplicationsListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Telmerex SDK core
 */
public final class TelmerexSdk implements ActivationListener {

    static final String TAG = "TELMEREX-SDK";

    /**
     * Set by initialise and cleared by finalise, so getInstance returns null before initialise and
     * after finalise.
     */
    private static TelmerexSdk instance;

    private Context context;
    private StorageManager storage;
    /**
     * Shared by every operation that builds a connection. Each new connection replaces the last,
     * and some paths set it back to null when they finish.
     */
    CardletControl technology;
    private GcmMessageHandler gcmHandler;

    private Platform platform;
    private SeConnection pluginConnection;
    private SdkListener sdkListener;

    private SynchroniseListener syncListener;
    SynchroniseListener getSyncListener() {
        return syncListener;
    }

    private String appIdentifier;
    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    private String gcmToken;
    private PushTypes pushTypes;
    private List<ProfileIDs> profileIds;
    BLEListener bleListener;


    private SeUIListener seUIListener;


    /**
     * Set asynchronously, only when TechnologyDetectTask reports a card ID through the callback in
     * fetchSupportedTechnologies.
     */
    private String technologyId = null;
    TelmerexServerClient server;
    /**
     * Replaced by an empty string in the constructor when no ID is stored, so it is non-null until
     * registration saves a real one.
     */
    private String walletInstanceId = null;
    /**
     * First operation the server returned in the current sync session. SynchroniseCallback uses it
     * to decide whether a NOP ends the session.
     */
    Operations firstOperation;
    private boolean active = false;
    /**
     * Set while a nextOperation request is outstanding. Together with cardsSyncing and
     * exchangeInProgress, it limits nextOperation to one call at a time.
     */
    boolean registrationInProgress = false;
    boolean cardsSyncing = false;
    private boolean exchangeInProgress = false;
    /**
     * Number of NOP re-polls in the current session, from 0 to 4.
     */
    int retryCount = 0;

    /**
     * Reports an SE exchange result to the server. On success it clears exchangeInProgress and
     * polls for the next operation. On an unauthorised reply with retry true, it sends the same
     * result once more with retry false. Any other failure only clears the flag, leaving the sync
     * loop idle until nextOperation is called again.
     */
    void sendExchangeData(final Status status, final long sequence, final byte[] data, final boolean retry) {
        ConnectionListener listener = new ConnectionListener() {

            @Override
            public void success() {
                exchangeInProgress = false;
                try {
                    nextOperation(true);
                } catch (ServerParamException ignored) {
                }
            }

            @Override
            public void fail(int code, String message) {
                if (code == StatusCodes.UNAUTHORISED_CODE && retry) {
                    // The repeat passes retry false, so a second unauthorised reply ends in the
                    // else branch.
                    sendExchangeData(status, sequence, data, !retry);
                } else {
                    Log.d(TAG, message + " (" + code + ")");
                    exchangeInProgress = false;
                }
            }

        };

        // A configuration error also clears the flag; otherwise nextOperation would stay blocked
        // for good.
        try {
            server.exchangeSeDataResult(listener, sequence, data, retry);
        } catch (ServerParamException ignored) {
            Log.w(TAG, "Exchanging SE Data Result - server configuration error");
            exchangeInProgress = false;
        }
    }

    /**
     * Asks the server for SE data. The flag is set before the request, so nextOperation stays
     * blocked until sendExchangeData succeeds or gives up, or the request cannot be made.
     */
    void exchangeSeData(boolean retry) {
        exchangeInProgress = true;
        // retry is handed on, so ExchangeListener repeats an unauthorised request at most once.
        ExchangeListener listener = new ExchangeListener(this, retry);

        try {
            server.exchangeSeData(listener, walletInstanceId, retry);
        } catch (ServerParamException ignored) {
            Log.w(TAG, "Exchanging SE Data - server configuration error");
            exchangeInProgress = false;
        }
    }

    /**
     * Builds the listener given to PluginConnection. Config parameter reads come from storage and
     * return null on a storage error. Each UI message is passed to a new BleStateTask.
     */
    private SdkListener sdkCallback() {
        return new SdkListener() {
            @Override
            public String getConfigParam(final String PARAM_NAME) {
                try {
                    return storage.getConfigParam(PARAM_NAME);
                } catch (PersistentStoreException ignored) {
                    return null;
                }
            }

            @Override
            public void sendMessageToUI(final int MESSAGE_ID, final byte[] DATA) {
                // A fresh task is made for each message, because an AsyncTask can be executed only
                // once.
                new BleStateTask(seUIListener, TelmerexSdk.this, MESSAGE_ID, DATA).execute();
            }

        };
    }

    /**
     * Order matters here. Storage needs both the platform and the server client. Stored
     * credentials are then applied to the server client. The device ID command and the BLE check
     * go through getSeConnection(BLE), which returns pluginConnection, so that connection must
     * exist before them.
     */
    private TelmerexSdk(final Activity activity,
                     SynchroniseListener syncListener,
                     final String appIdentifier,
                     final String gcmToken,
                     final PushTypes pushTypes,
                     final List<ProfileIDs> profileIds,
                     final BLEListener bleListener,
                     final SeUIListener seUIListener) throws SeConnectionException {

        // Created first so the plugin connection below can be given it.
        sdkListener = sdkCallback();
        context = activity.getApplicationContext();
        this.syncListener = syncListener;
        this.appIdentifier = appIdentifier;
        this.pushTypes = pushTypes;
        this.profileIds = profileIds;
        this.bleListener = bleListener;
        this.seUIListener = seUIListener;

        platform = PlatformFactory.createPlatform("96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098", activity);
        server = new TelmerexServerClient(context);

        try {
            storage = new StorageManager(platform, server);
            walletInstanceId = storage.getWalletInstanceId();
            // The stored token, not the gcmToken argument, goes into the field; registerGcmToken
            // below then compares the two.
            this.gcmToken = storage.getGCMToken();
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue retieving setup configuration details", e);
        }

        // Defaults to an empty string so the field is non-null until registration stores a real
        // ID.
        if (walletInstanceId == null) {
            walletInstanceId = "";
        }

        String serverUrl = null;
        String serverUsername = null;
        String serverPassword = null;

        try {
            serverUrl = storage.getServerURL();
            serverUsername = storage.getUsername();
            serverPassword = storage.getPassword();
        } catch (PersistentStoreException ignored) {
        }
        // Only values actually read from storage replace the server client's current ones; a read
        // error leaves all three as they were.
        if (serverUrl != null) server.serverUrl = serverUrl;
        if (serverUsername != null) server.setUsername(serverUsername);
        if (serverPassword != null) server.setPassword(serverPassword);

        registerGcmToken(gcmToken);
        pluginConnection = new PluginConnection(context, sdkListener);

        try {
            // The stored device ID is sent to the plugin Base64-encoded in a SET_DEVICE_ID
            // command, the same command completeRegistration sends. An empty encoding is skipped.
            if (storage.getDeviceId() != null) {
                String deviceId = Base64.encodeToString(storage.getDeviceId(), Base64.DEFAULT);
                if (!deviceId.isEmpty()) {
                    JSONObject command = new JSONObject();
                    command.put("operation", "SET_DEVICE_ID");
                    command.put("deviceId", deviceId);

                    sendPluginCommand(command);
                }
            }

            // If BLE is not in profileIds, getSeConnection throws and the BLE support check is
            // skipped without any log.
            SeConnection seConnection = getSeConnection(SeType.BLE, false);
            if (seConnection != null) {
                technology = TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, this);
                ((BleConnection) technology).isBleSupported();
            }
        } catch (PersistentStoreException | JSONException | SETypeNotSupportedException ignored) {

        }
    }

    /**
     * Creates the instance only on the first call. Later calls ignore all their arguments until
     * finalise clears the instance.
     */
    public static void initialise(final Activity activity,
                                  final SynchroniseListener listener,
                                  final String appIdentifier,
                                  final String gcmToken,
                                  final PushTypes pushTypes,
                                  final List<ProfileIDs> profileIds,
                                  final BLEListener bleListener,
                                  final SeUIListener seUIListener) throws SeConnectionException {

        Log.d(TAG, "initialise");
        if (instance == null) {
            instance = new TelmerexSdk(activity, listener, appIdentifier, gcmToken, pushTypes, profileIds, bleListener, seUIListener);
        }
    }

    public static TelmerexSdk getInstance() {
        return instance;
    }

    /**
     * Cancels the current task, clears the singleton, then cancels the server request and releases
     * the plugin connection and platform. A new initialise call is needed to get an instance
     * afterwards.
     */
    public void finalise() {
        Log.d(TAG, "Finalise >>>>>");
        if (task != null) {
            Log.d(TAG, "Current Task is: " + task.getClass().getName());
            task.cancel(true);
        }
        instance = null;
        server.cancelRequest();
        pluginConnection.release();
        platform.release();
        Log.d(TAG, "Finalise <<<<<");
    }

    @Override
    public void onActivationFailed(Exception ex, boolean isInstanceInitiated) {
        Log.d(TAG, "TSM connection failure " + ex.toString());
        if (isInstanceInitiated) {
            finalise();
        }
    }

    @Override
    public void onActivationChanged(boolean isActivated, boolean isInstanceInitiated) {
        Log.d(TAG, "TSM connection result " + (!isActivated ? "failure" : "success"));
        if (isInstanceInitiated) {
            finalise();
        }
    }

    /**
     * Compares the argument with the token held in the field. When none is held, or the two
     * differ, a registered user gets a push ID update on the server, while an unregistered user
     * has the token saved locally and kept in the field. In the registered case the field and the
     * stored token stay as they were. A matching token does nothing.
     */
    public void registerGcmToken(final String gcmToken) {
        PushIdRegistrationListener listener = new PushIdRegistrationListener();
        try {
            boolean registered = storage.isUserRegistered();
            if (this.gcmToken == null) {
                if (registered) {
                    try {
                        server.updatePushId(listener, walletInstanceId, gcmToken, pushTypes);
                    } catch (ServerParamException ignored) {
                    }
                } else {
                    this.gcmToken = gcmToken;
                    storage.saveGCMToken(gcmToken);
                }
            } else if (this.gcmToken.compareTo(gcmToken) != 0) {
                if (registered) {
                    try {
                        server.updatePushId(listener, walletInstanceId, gcmToken, pushTypes);
                    } catch (ServerParamException ignored) {
                    }
                } else {
                    this.gcmToken = gcmToken;
                    storage.saveGCMToken(gcmToken);
                }

            }
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue saving GCM Token", e);
        }
    }

    public SdkListener getSdkListener() {
        return sdkListener;
    }

    /**
     * Replaces the connection that getSeConnection returns for SeType.BLE.
     */
    public void setPluginConnection(SeConnection seConnection) {
        this.pluginConnection = seConnection;
    }

    /**
     * With skipProfileCheck false, the SE type must map to a profile listed in profileIds, or
     * SETypeNotSupportedException is thrown. With true, that check is skipped. USIM maps to
     * platform connection 0, SDCARD to 2, and BLE to the plugin connection.
     */
    public SeConnection getSeConnection(SeType seType, boolean skipProfileCheck) throws SETypeNotSupportedException {

        SeConnection seConnection = null;

        if (!skipProfileCheck) {

            ProfileIDs profileID = null;

            switch (seType) {
                case USIM:
                    profileID = ProfileIDs.UICC;
                    break;

                case SDCARD:
                    profileID = ProfileIDs.SMC_DEFI;
                    break;

                case BLE:
                    profileID = ProfileIDs.BLE;
                    break;
            }

            if (!profileIds.contains(profileID)) {

                throw new SETypeNotSupportedException(seType);

            }
        }

        switch (seType) {
            case USIM:
                seConnection = platform.getSeConnection(0);
                break;

            case SDCARD:
                seConnection = platform.getSeConnection(2);
                break;

            case BLE:
                seConnection = pluginConnection;
                break;
        }

        return seConnection;
    }

    /**
     * Held so that finalise can cancel it; it is set from outside through setTask.
     */
    private AsyncTask task;

    public void setTask(AsyncTask task) {
        this.task = task;
    }

    /**
     * Starts detection in the background and returns at once; technologyId changes only when the
     * task reports a card ID.
     */
    public void fetchSupportedTechnologies(TechnologiesListener technologiesListener) {
        StringCallback callback = new StringCallback() {
            @Override
            public void onSuccess(String cardId) {
                technologyId = cardId;
            }
        };
        TechnologyDetectTask task = new TechnologyDetectTask(this, context, technologiesListener, bleListener, callback);
        task.execute();
    }

    /**
     * The server adds the wallet application to this wallet instance, and the outcome goes to the
     * given listener. requestDisconnect removes it the same way.
     */
    public void requestConnection(ConnectionListener connectionListener, String walletAppId) throws ServerParamException {
        server.addAppFromWallet(connectionListener, walletInstanceId, walletAppId);
    }

    public void requestDisconnect(ConnectionListener connectionListener, String walletAppId) throws ServerParamException {
        server.removeAppFromWallet(connectionListener, walletInstanceId, walletAppId);
    }

    /**
     * Requires the server URL, username and password, or throws ServerParamException. It starts
     * technology detection, which narrows profileIds when the detection task reports. It then
     * starts server registration with the current token, technology ID and profiles. On success
     * the wrapper stores the new-wallet flag and wallet ID before passing the result on.
     */
    public void registerWallet(final RegisterWalletListener listener,
                               List<Property> properties,
                               String publicSeId,
                               ConfirmationMethod confirmationMethod,
                               String sdkVersion) throws ServerParamException {
        RegisterWalletListener registrationListener = new RegisterWalletListener() {

            @Override
            public void success(boolean newWallet, String walletInstanceId, String encryptionKey) {
                try {
                    storage.saveUserRegistered(newWallet);
                } catch (PersistentStoreException ignored) {
                }
                // The ID is stored in the field and in storage before the caller's listener runs,
                // so completeRegistration can read it back.
                setWalletInstanceId(walletInstanceId);
                listener.success(newWallet, walletInstanceId, encryptionKey);
            }

            @Override
            public void fail(int error, String reason) {
                listener.fail(error, reason);
            }
        };
        if (server.serverUrl == null || server.getUsername() == null || server.getPassword() == null) {
            // Each flag is true when its value is present; for example, a missing password alone
            // gives (true, true, false).
            throw new ServerParamException(server.serverUrl != null, server.getUsername() != null, server.getPassword() != null);
        }
        // A new list is built and swapped in whole, so profileIds ends up as the configured
        // profiles that were also detected, in detected order.
        final List<ProfileIDs> matchingProfileIds = new ArrayList<>();
        TechnologiesListener technologiesListener = new TechnologiesListener() {
            @Override
            public void supportedTechnologies(List<ProfileIDs> supportedTechnologies) {
                for (ProfileIDs profileID : supportedTechnologies) {
                    if (profileIds.contains(profileID)) {
                        matchingProfileIds.add(profileID);
                    }
                }
                profileIds = matchingProfileIds;
            }
        };
        fetchSupportedTechnologies(technologiesListener);

        try {
            // A ServerParamException from this call is swallowed, so the caller sees no error for
            // it.
            server.initiateWalletRegistration(registrationListener, gcmToken, appIdentifier, publicSeId, pushTypes, technologyId, profileIds, sdkVersion, properties, confirmationMethod);
        } catch (ServerParamException ignored) {

        }
    }

    /**
     * Confirms registration using the wallet ID reloaded from storage. On success it marks the
     * user registered and sends AFTER_REGISTRATION to the plugin. If the server returned a device
     * ID, it stores it and sends it Base64-encoded in SET_DEVICE_ID. Each step's error is only
     * logged, and the listener still receives success.
     */
    public void completeRegistration(final RegisterWalletListener listener,
                                     String confirmationData) throws ServerParamException {
        CompleteWalletRegistrationListener registrationListener = new CompleteWalletRegistrationListener() {
            @Override
            public void success(boolean operationsRequired, byte[] seDeviceIdResponse) {
                try {
                    // Saving and the AFTER_REGISTRATION command share one try, so a failed save
                    // skips the command.
                    storage.saveUserRegistered(true);

                    JSONObject command = new JSONObject();
                    command.put("operation", "AFTER_REGISTRATION");
                    sendPluginCommand(command);

                } catch (JSONException e) {
                    Log.w(TAG, "Issue creating JSON command for BLE Plugin", e);
                } catch (SeConnectionException e) {
                    Log.w(TAG, "Issue when exchanging data with BLE", e);
                } catch (SETypeNotSupportedException e) {
                    Log.w(TAG, "BLE Not Supported", e);
                } catch (PersistentStoreException e) {
                    Log.w(TAG, "Issue saving user registered state", e);
                }

                if (seDeviceIdResponse != null) {
                    String data = null;
                    try {
                        data = Base64.encodeToString(seDeviceIdResponse, Base64.DEFAULT);
                        Log.d(TAG, "Encoded DeviceId String: " + data);
                        storage.saveDeviceId(seDeviceIdResponse);

                        JSONObject command = new JSONObject();
                        command.put("operation", "SET_DEVICE_ID");
                        command.put("deviceId", data);
                        sendPluginCommand(command);

                    } catch (PersistentStoreException e) {
                        Log.w(TAG, "Issue saving device ID", e);
                    } catch (JSONException e) {
                        Log.w(TAG, "Issue creating JSON command for BLE Plugin", e);
                    } catch (SeConnectionException e) {
                        Log.w(TAG, "Issue when exchanging data with BLE", e);
                    } catch (SETypeNotSupportedException e) {
                        Log.w(TAG, "BLE Not Supported", e);
                    }
                }
                // Only operationsRequired is passed on; the wallet ID and encryption key go out as
                // null.
                listener.success(operationsRequired, null, null);
            }

            @Override
            public void fail(int errorCode, String reason) {
                listener.fail(errorCode, reason);
            }
        };
        server.registerWallet(registrationListener, loadWalletInstanceId(), confirmationData);

    }

    /**
     * Refreshes walletInstanceId from storage and keeps the cached value if the read fails.
     */
    private String loadWalletInstanceId() {
        try {
            walletInstanceId = storage.getWalletInstanceId();
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue retrieving Wallet Instance ID", e);
        }
        return walletInstanceId;
    }

    public StorageManager getStorage() {
        return storage;
    }

    /**
     * Returns the stored applications at once, adding each one's info to the request list. With
     * fetchCards true it also starts a server sync, and cardsSyncing stays set until the reply is
     * merged or fails. With false it clears the flag right away.
     */
    public List<WalletApplication> loadWalletApplications(final boolean fetchCards)
            throws PersistentStoreException, ServerParamException {

        // Set before the storage read; if that read throws, the flag stays set and the caller must
        // clear it, as SynchroniseCallback does.
        cardsSyncing = true;
        List<WalletApplication> retrievedApps = storage.loadWalletApplications();
        List<WalletApplicationInfo> appInfos = new ArrayList<>();

        if (retrievedApps != null && !retrievedApps.isEmpty()) {
            for (WalletApplication walletApp : retrievedApps) {
                appInfos.add(walletApp.getWalletAppInfo());
            }
        }

        if (fetchCards) {
            fetchCards(retrievedApps, appInfos, true);
        } else {
            cardsSyncing = false;
        }

        return retrievedApps;
    }

    /**
     * Sends the known application infos to the server and merges the returned list into the stored
     * one. A returned app is matched to stored apps by wallet app ID and qualifier. A differing
     * match is merged into the stored app, or removed if the returned status is REMOVED. The list
     * is then saved, listeners are told, cardsSyncing is cleared and the next operation is polled.
     */
    void fetchCards(final List<WalletApplication> storedApplications, final List<WalletApplicationInfo> walletApplicationInfos, final boolean retry)
            throws ServerParamException {
        WalletApplicationsListener applicationsListener = new WalletApplicationsListener() {

            @Override
            public void onApplicationsReceived(List<WalletApplication> returnedApplications) {
                try {
                    boolean merged;
                    List<WalletApplication> storedApps = storedApplications;
                    Log.d(TAG, "Update Metadata: Beginning check for diffs");
                    Iterator<WalletApplication> i = returnedApplications.iterator();
                    while (i.hasNext()) {
                        merged = false;
                        WalletApplication storedApp;
                        WalletApplication returnedApp = i.next();
                        // With nothing stored, the whole returned list is taken as it is and the
                        // loop stops, so no merge or removal applies. For example, a returned
                        // REMOVED app is still saved.
                        if (storedApps == null) {
                            Log.d(TAG, "Update Metadata: No Stored apps, adding all");
                            storedApps = new ArrayList<>();
                            storedApps.addAll(returnedApplications);
                            break;
                        }

                        // j is advanced at the end of the loop. After a removal it is stepped back
                        // first, so the element shifted into slot j is checked next.
                        for (int j = 0; j < storedApps.size(); ) {
                            storedApp = storedApps.get(j);
                            if (returnedApp.getWalletAppId().equals(storedApp.getWalletAppId()) && returnedApp.getQualifier() == storedApp.getQualifier()) {
                                Log.d(TAG, "Update Metadata: found matching WalletAppId/Qualifier");
                                merged = true;

                                // An identical returned app changes nothing but still counts as
                                // matched, so it is not added again.
                                if (!storedApp.equals(returnedApp)) {
                                    Log.d(TAG, "Update Metadata: Apps differ - Merging: " + storedApp.getWalletAppId() + " Q:" + storedApp.getQualifier());
                                    if (returnedApp.getAppStatus().equals(AppStatus.REMOVED)) {
                                        storedApps.remove(storedApp);
                                        j--;
                                    } else {
                                        storedApp.mergeApp(returnedApp);
                                    }
                                }
                            }
                            j++;
                        }
                        // A returned app that matched nothing is appended, even if its status is
                        // REMOVED.
                        if (!merged) {
                            storedApps.add(returnedApp);
                            Log.d(TAG, "Update Metadata: New App found, adding: " + returnedApp.getWalletAppId() + " Q:" + returnedApp.getQualifier());
                        }

                    }
                    storage.saveWalletApplications(storedApps);
                    getSyncListener().cardsUpdated();
                    // Cleared before polling, since nextOperation does nothing while cardsSyncing
                    // is set.
                    cardsSyncing = false;
                    try {
                        nextOperation(true);
                    } catch (ServerParamException ignored) {
                    }
                } catch (PersistentStoreException e) {
                    Log.d(TAG, e.getMessage());
                    cardsSyncing = false;
                }
            }

            @Override
            public void fail(int code, String message) {
                // An unauthorised reply is repeated once with retry false. A second such reply is
                // logged and clears the flag.
                if (code == StatusCodes.UNAUTHORISED_CODE && retry) {
                    try {
                        fetchCards(storedApplications, walletApplicationInfos, !retry);
                    } catch (ServerParamException ignored) {
                    }
                } else {
                    Log.w(TAG, "GetAlLCards failed (" + code + ") - " + message);
                    cardsSyncing = false;
                }
            }

        };

        try {
            server.synchDeviceFromWallet(applicationsListener, walletInstanceId, walletApplicationInfos, retry);
        } catch (ServerParamException e) {
            cardsSyncing = false;
            throw e;
        }

    }

    /**
     * An intent with a payload extra carries a hex string, which is parsed into ApplicationInfo
     * and handled on the SD card SE connection. A null intent, or one without a payload, just
     * polls the server with nextOperation(false).
     */
    public void handleGcmMessage(final Intent intent) throws SETypeNotSupportedException, ServerParamException {
        if (intent != null && intent.hasExtra("payload")) {
            String serverUrl = null;
            try {
                serverUrl = storage.getServerURL();
            } catch (PersistentStoreException ignored) {
            }
            String message = intent.getStringExtra("payload");
            Log.d(TAG, "GCM Payload " + message);
            // Throws SETypeNotSupportedException to the caller if SDCARD is not a configured
            // profile.
            SeConnection seConnection = getSeConnection(SeType.SDCARD, false);
            boolean appNotRunning = intent.getBooleanExtra("APPLICATION_NOT_RUNNING", false);
            gcmHandler = new GcmMessageHandler(seConnection, this, appNotRunning, serverUrl);

            byte[] payload = ByteArray.hexStrToBytes(message);
            ApplicationInfo applicationInfo = new ApplicationInfo(payload);
            gcmHandler.handle(applicationInfo);
        } else {
            Log.d(TAG, "HandlingGCM Message: Next Operation()");
            nextOperation(false);
        }
    }

    /**
     * Clears the stored active list first, then deactivates everything on each SE type that is
     * configured. An unconfigured type throws in getSeConnection and is skipped. A
     * SeConnectionException propagates and stops the remaining types.
     */
    public void clearActiveApplications() throws SeConnectionException {
        try {
            storage.removeAllActiveWalletApplications();
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue clearing wallet application active state list", e);
        }
        try {
            SeConnection seConnection = getSeConnection(SeType.SDCARD, false);
            // The SD card and the USIM each get ADVANT, MIFARE_CLASSIC and MIFARE_DESIRE handlers
            // in turn, one at a time in the technology field.
            technology = TechnologyFactory.create(Technologies.ADVANT, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = TechnologyFactory.create(Technologies.MIFARE_CLASSIC, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = TechnologyFactory.create(Technologies.MIFARE_DESIRE, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = null;
        } catch (SETypeNotSupportedException ignored) {
        }
        try {
            SeConnection seConnection = getSeConnection(SeType.USIM, false);
            technology = TechnologyFactory.create(Technologies.ADVANT, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = TechnologyFactory.create(Technologies.MIFARE_CLASSIC, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = TechnologyFactory.create(Technologies.MIFARE_DESIRE, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = null;
        } catch (SETypeNotSupportedException ignored) {
        }
        try {
            SeConnection seConnection = getSeConnection(SeType.BLE, false);
            technology = TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, this);
            technology.deactivateAll();
            technology = null;
        } catch (SETypeNotSupportedException ignored) {
        }
    }

    /**
     * Looks up the stored app, opens a connection for its SE type and technology, activates it,
     * then records it as active. A failure to record is only logged. If the lookup hits a storage
     * error, nothing is activated and no error reaches the caller.
     */
    public void activateWalletApplication(String walletAppId, int qualifier) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException {
        try {
            WalletApplication walletApplication = storage.retrieveStoredWalletApplication(walletAppId, qualifier);
            SeConnection seConnection = getSeConnection(walletApplication.getSeType(), false);
            technology = TechnologyFactory.create(walletApplication.getTechnologyName(), seConnection, bleListener, this);
            technology.activate(walletApplication.getWalletAppId(), walletApplication.getQualifier());
            try {
                storage.saveWalletApplicationActiveState(walletAppId, qualifier);
            } catch (PersistentStoreException e) {
                Log.w(TAG, "Issue saving wallet application active state", e);
            }
            technology = null;
        } catch (PersistentStoreException ignored) {
        }
    }

    /**
     * Mirrors activateWalletApplication: it deactivates the app, then removes its active record.
     */
    public void deactivateWalletApplication(String walletAppId, int qualifier) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException {
        try {
            WalletApplication walletApplication = storage.retrieveStoredWalletApplication(walletAppId, qualifier);
            SeConnection seConnection = getSeConnection(walletApplication.getSeType(), false);
            technology = TechnologyFactory.create(walletApplication.getTechnologyName(), seConnection, bleListener, this);
            technology.deactivate(walletApplication.getWalletAppId(), walletApplication.getQualifier());
            try {
                storage.removeWalletApplicationActiveState(walletAppId, qualifier);
            } catch (PersistentStoreException e) {
                Log.w(TAG, "Issue removing wallet application active state", e);
            }
            technology = null;
        } catch (PersistentStoreException ignored) {
        }
    }

    /**
     * A null value is ignored. Otherwise the server client is updated at once and the value is
     * saved; a storage error is ignored, so the new value still applies for this session.
     */
    public void setServerUrl(final String serverUrl) {
        if (serverUrl != null) {
            server.serverUrl = serverUrl;
            try {
                storage.saveServerURL(serverUrl);
            } catch (PersistentStoreException ignored) {
            }
        }
    }

    /**
     * Follows the same rule as setServerUrl, for the username.
     */
    public void setServerUsername(final String username) {
        if (username != null) {
            server.setUsername(username);
            try {
                storage.saveServerUsername(username);
            } catch (PersistentStoreException ignored) {
            }
        }
    }

    /**
     * Follows the same rule as setServerUrl, for the password.
     */
    public void setServerPassword(final String password) {
        if (password != null) {
            server.setPassword(password);
            try {
                storage.saveServerPassword(password);
            } catch (PersistentStoreException ignored) {
            }
        }
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return this.active;
    }

    /**
     * Returns null when the parameter is absent, and also when storage fails, which is logged.
     */
    public String getConfigParam(final String PARAM_NAME) {
        String value = null;
        try {
            value = storage.getConfigParam(PARAM_NAME);
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue retrieving config param", e);
        }
        return value;
    }

    /**
     * Saves a new or changed value, then pushes it to the BLE plugin. A stored null leads to both
     * a save and a push. A stored equal value leads to neither. A failed read pushes nothing. A
     * failed save after a successful read still pushes.
     */
    public void setConfigParam(final String PARAM_NAME, final String PARAM_VALUE) throws SETypeNotSupportedException {
        // The plugin is only updated once the stored value could be read and has changed
        boolean updatePluginConfig = false;

        try {
            String value = storage.getConfigParam(PARAM_NAME);
            updatePluginConfig = true;

            if (value != null) {
                updatePluginConfig = !value.equals(PARAM_VALUE);

                if (updatePluginConfig) {
                    storage.setConfigParam(PARAM_NAME, PARAM_VALUE);
                }

            } else {
                storage.setConfigParam(PARAM_NAME, PARAM_VALUE);
            }

        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue retrieving config param", e);
        }

        if (updatePluginConfig) {
            // Throws if BLE is not a configured profile, after the value has already been saved.
            SeConnection seConnection = getSeConnection(SeType.BLE, false);
            if (seConnection != null) {
                technology = TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, this);
                ((BleConnection) technology).updateConfigParam(PARAM_NAME, PARAM_VALUE);
            }
        }
    }

    /**
     * The field is updated even when saving fails; in that case the ID holds only for this
     * session.
     */
    public void setWalletInstanceId(String walletInstanceId) {
        this.walletInstanceId = walletInstanceId;
        try {
            storage.saveWalletInstanceId(walletInstanceId);
        } catch (PersistentStoreException e) {
            Log.w(TAG, "Issue saving Wallet Instance ID", e);
        }
    }

    /**
     * Asks the server which operation comes next and hands the reply to SynchroniseCallback. The
     * server call receives the inverted retry flag. A call made while a poll, card sync or SE
     * exchange is outstanding does nothing; it is dropped, not queued.
     */
    public void nextOperation(boolean retry) throws ServerParamException {
        if (!registrationInProgress && !cardsSyncing && !exchangeInProgress) { // Only Allow one call at a time
            // Set before the request. SynchroniseCallback clears it on reply, and the catch below
            // clears it if the request cannot be made.
            registrationInProgress = true;
            OperationsListener operationsListener = new SynchroniseCallback(this, retry);
            try {
                server.nextOperation(operationsListener, walletInstanceId, !retry);
            } catch (ServerParamException e) {
                registrationInProgress = false;
                throw e;
            }
        }
    }

    /**
     * Does nothing when the BLE connection is null, and throws if BLE is not a configured profile.
     */
    public void sendPluginMessage(int messageID, byte[] messageData) throws SETypeNotSupportedException {
        SeConnection seConnection = getSeConnection(SeType.BLE, false);
        if (seConnection != null) {
            technology = TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, this);
            ((BleConnection) technology).sendIdcMessage(messageID, messageData);
        }
    }

    /**
     * Works like sendPluginMessage but sends a JSON command; SET_DEVICE_ID and AFTER_REGISTRATION
     * go through here.
     */
    public void sendPluginCommand(JSONObject commandObject) throws SeConnectionException, SETypeNotSupportedException {
        SeConnection seConnection = getSeConnection(SeType.BLE, false);
        if (seConnection != null) {
            technology = TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, this);
            ((BleConnection) technology).sendCommand(commandObject);
        }
    }
}

/*
 * Runs the SDK under Robolectric end to end: each test starts from cleared singletons, initialises
 * the manager through its factory and then drives storage, server handlers, plugin messages and
 * background tasks directly. AsyncTask work runs inline on the calling thread, and tests idle the
 * main looper to deliver the posted results before asserting. Private fields and methods of the
 * SDK are read and called through reflection to check flags that have no public getter. After each
 * test the SDK is finalised unless the test already did so.
 */
package com.braveto.telmerex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import com.braveto.telmerex.sdk.internal.TelmerexManagerInternal;
import com.braveto.telmerex.sdk.listener.LockListener;
import com.braveto.telmerex.sdk.listener.RegisterListener;
import com.braveto.telmerex.sdk.listener.SyncListener;
import com.calrolix.lokplatform.Platform;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.AppStatus;
import com.elrevia.params.Operations;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.server.exceptions.ServerParamException;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.bleplugin.SettingsManager;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.connection.TechnologyFactory;
import com.telmerex.core.storage.StorageManager;
import com.telmerex.server.TelmerexServerClient;
import com.telmerex.server.handlers.OperationsHandler;
import com.telmerex.server.handlers.WalletApplicationsHandler;
import com.telmerex.server.listeners.OperationsListener;
import com.telmerex.server.listeners.WalletApplicationsListener;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK as LockerActivity uses it: TelmerexManagerFactory, then init().
 */
@RunWith(RobolectricTestRunner.class)
public class TelmerexManagerTest {

    /**
     * SyncListener callbacks are appended here in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private TelmerexManager manager;
    private IDConnectManager idConnect;

    private final SyncListener syncListener = new SyncListener() {
        public void started() { events.add("started"); }
        public void failed() { events.add("failed"); }
        public void complete() { events.add("complete"); }
        public void cardsUpdated() { events.add("cardsUpdated"); }
    };

    /**
     * Also called directly by initHandsTheStoredDeviceIdToThePlugin after a finalise, so every
     * step must work on repeated runs.
     */
    @Before
    public void startSdk() throws Exception {
        // AsyncTasks run on the calling thread; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An enabled Bluetooth adapter and the LE feature are what the first test relies on when
        // it expects BLE among the technologies and no BLE NOT SUPPORTED log.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The factory keeps its first instance for the life of the class loader.
        Field instance = TelmerexManagerFactory.class.getDeclaredField("telmerexManager");
        instance.setAccessible(true);
        instance.set(null, null);
        // and initialise keeps an SDK that another test class started and left running
        Field sdk = TelmerexSdk.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        // The activity is taken through its setup lifecycle before it is handed to the factory.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = TelmerexManagerFactory.getTelmerexManager(activity, syncListener);
        manager.init();
        // Delivers the results that init's tasks posted, so the SDK state is settled before any
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast gives the tests the IDConnectManager, through which they reach storage, config
        // and the plugin listener.
        idConnect = ((TelmerexManagerInternal) manager).getIDConnectManager();
    }

    @After
    public void stopSdk() {
        // Tests that already finalised leave no instance, and a second finalise is skipped.
        if (TelmerexSdk.getInstance() != null) {
            manager.finalise();
        }
    }

    @Test
    public void initStoresTheSettingsAndReportsTheTechnologies() throws Exception {
        StorageManager storage = idConnect.getPersistentStore();
        assertEquals("https://api.legicidconnect.com/idconnect", storage.getServerURL());
        assertEquals("YOUR_SERVER_USERNAME", storage.getUsername());
        assertEquals("YOUR_SERVER_PASSWORD", storage.getPassword());
        // Config values set by init are read back through the manager, not straight from
        // StorageManager.
        assertEquals("preselected_file", idConnect.getConfigParam("fileselectionmode"));
        assertEquals("-70", idConnect.getConfigParam("rssi"));
        assertEquals(SettingsManager.BleCommunicationMode.BLECommunicationModePreselectFile,
                SettingsManager.getInstance().getBLECommunicationMode());
        assertTrue(ShadowLog.getLogsForTag("TELMEREX_LOG").stream().noneMatch(l -> "BLE NOT SUPPORTED".equals(l.msg)));

        List<ProfileIDs> technologies = new ArrayList<>();
        // The list's addAll serves as the listener; it is filled only once the looper is idled.
        idConnect.requestAvailableTechnologies(technologies::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(technologies.contains(ProfileIDs.BLE));
    }

    @Test
    public void registerSynchroniseAndFinaliseReachTheServerClient() throws Exception {
        // The SDK starts each test unregistered.
        assertFalse(manager.isRegister());
        List<String> results = new ArrayList<>();
        manager.register("user", "token", new RegisterListener() {
            public void success(Object result) { results.add("success"); }
            public void fail(int code, String description) { results.add("fail " + code); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Without the server settings in the client the request is never made and nothing answers.
        assertEquals(1, results.size());

        // Writing the flag straight into the store is enough for isRegister to turn true, with no
        // server reply.
        idConnect.getPersistentStore().saveUserRegistered(true);
        assertTrue(manager.isRegister());
        manager.synchronise();
        shadowOf(Looper.getMainLooper()).idle();
        // Synchronise must report at least one SyncListener event once the looper has run.
        assertFalse(events.isEmpty());

        manager.finalise();
        assertNull(TelmerexSdk.getInstance());
        // Finalise both clears the SDK singleton and drops the connection.
        assertFalse(idConnect.isConnected());
    }

    @Test
    public void eKeysAreTheDeployedWalletApplications() throws Exception {
        // Of the two stored apps only the DEPLOYED one becomes an Ekey; the AVAILABLE one with
        // qualifier 8 is left out.
        idConnect.getPersistentStore().saveWalletApplications(Arrays.asList(
                new WalletApplication("door", "p", AppStatus.DEPLOYED, "1", new WalletMetadata(), Technologies.BLE, SeType.BLE, 7),
                new WalletApplication("gate", "p", AppStatus.AVAILABLE, "1", new WalletMetadata(), Technologies.BLE, SeType.BLE, 8)));
        List<Ekey> ekeys = manager.getEkeyList();
        assertEquals(1, ekeys.size());
        assertEquals(7, ekeys.get(0).getQualifier());
    }

    @Test
    public void theLockGetsTheCommandWhenTheReaderAsksAndReportsItsResult() {
        byte[] command = {0x10, 0x20, 0x30};
        List<String> results = new ArrayList<>();
        manager.getLockManager().openLock(command, new LockListener() {
            public void onSuccess(byte[] userInfo) { results.add("success"); }
            public void onFail() { results.add("fail"); }
        });
        // Emptied first, so the queue holds only what this test's messages put there.
        SettingsManager.getInstance().clearMessageQueue();
        SdkListener plugin = idConnect.getSDKListener();

        plugin.sendMessageToUI(0, new byte[] {0x01});
        shadowOf(Looper.getMainLooper()).idle();
        // The first request with data 0x01 puts the lock command on the plugin's queue.
        assertArrayEquals(command, SettingsManager.getInstance().getNextMessageFromQueue());
        // The command goes out once.
        plugin.sendMessageToUI(0, new byte[] {0x01});
        shadowOf(Looper.getMainLooper()).idle();
        // The second identical request finds nothing left, so the queue returns an empty array.
        assertEquals(0, SettingsManager.getInstance().getNextMessageFromQueue().length);

        plugin.sendMessageToUI(0, new byte[] {0x00, 0x00, 0x01});
        plugin.sendMessageToUI(0, new byte[] {0x00, 0x00, 0x02});
        shadowOf(Looper.getMainLooper()).idle();
        // Replies ending in 0x01 and then 0x02 reach the lock listener as success and then fail,
        // in that order.
        assertEquals(Arrays.asList("success", "fail"), results);
    }

    @Test
    public void storageRecordsRoundTripAndServerSettingsReachTheClient() throws Exception {
        // A separate client and storage, so the client's fields show only what this StorageManager
        // hands them.
        TelmerexServerClient server = new TelmerexServerClient(activity);
        StorageManager storage = new StorageManager(Platform.getInstance(), server);

        storage.saveServerURL("https://localhost:8443/idconnect");
        storage.saveServerUsername("name");
        storage.saveServerPassword("secret");
        assertEquals("https://localhost:8443/idconnect", server.serverUrl);
        assertEquals("name", server.getUsername());
        assertEquals("secret", server.getPassword());
        assertEquals("https://localhost:8443/idconnect", storage.getServerURL());

        storage.saveWalletInstanceId("wallet-1");
        storage.saveWalletInstanceId("wallet-2");
        // The second save replaces the record under the same id rather than adding one.
        assertEquals("wallet-2", storage.getWalletInstanceId());
        storage.saveDeviceId(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, storage.getDeviceId());

        // Before any save, the list loads as empty, not null.
        assertTrue(storage.loadWalletApplications().isEmpty());
        storage.saveWalletApplications(Arrays.asList(
                new WalletApplication("door", "p", AppStatus.DEPLOYED, "1", new WalletMetadata(), Technologies.BLE, SeType.BLE, 7)));
        assertEquals(AppStatus.DEPLOYED, storage.retrieveStoredWalletApplication("door", 7).getAppStatus());
        try {
            // Qualifier 8 matches no stored app, so the lookup must throw.
            storage.retrieveStoredWalletApplication("door", 8);
            fail();
        } catch (WalletApplicationNotFoundException expected) {
        }
    }

    @Test
    public void aServerRequestThatCannotBeMadeLeavesNoneInProgress() throws Exception {
        TelmerexSdk sdk = TelmerexSdk.getInstance();
        TelmerexServerClient server = ReflectionHelpers.getField(sdk, "server");
        // A null URL makes every server request fail before it is sent.
        server.serverUrl = null;
        try {
            sdk.nextOperation(false);
            fail();
        } catch (ServerParamException expected) {
        }
        // After each failed request, the matching in-progress flag must be back to false, or later
        // requests would be held off.
        assertFalse(ReflectionHelpers.<Boolean>getField(sdk, "registrationInProgress"));
        try {
            sdk.loadWalletApplications(true);
            fail();
        } catch (ServerParamException expected) {
        }
        assertFalse(ReflectionHelpers.<Boolean>getField(sdk, "cardsSyncing"));
        // This call is not expected to throw; it must only leave exchangeInProgress false.
        ReflectionHelpers.callInstanceMethod(sdk, "exchangeSeData", ClassParameter.from(boolean.class, true));
        assertFalse(ReflectionHelpers.<Boolean>getField(sdk, "exchangeInProgress"));
        // posting the exchange's result, while the exchange holds the flag
        ReflectionHelpers.setField(sdk, "exchangeInProgress", true);
        ReflectionHelpers.callInstanceMethod(sdk, "sendExchangeData", ClassParameter.from(Status.class, new Status(0, "OK")),
                ClassParameter.from(long.class, 1L), ClassParameter.from(byte[].class, new byte[] {0}), ClassParameter.from(boolean.class, true));
        // Posting the exchange result must release the flag even though the test set it by hand.
        assertFalse(ReflectionHelpers.<Boolean>getField(sdk, "exchangeInProgress"));
    }

    @Test
    public void initHandsTheStoredDeviceIdToThePlugin() throws Exception {
        idConnect.getPersistentStore().saveDeviceId(new byte[] {1, 2, 3});
        manager.finalise();
        // Restarting the SDK on the same store is what hands the saved id to the plugin.
        startSdk();
        assertArrayEquals(new byte[] {1, 2, 3}, SettingsManager.getInstance().getUniqueDeviceID());
    }

    @Test
    public void aReaderMessageLeavesTheBluetoothStateAsItIs() {
        SdkListener plugin = idConnect.getSDKListener();
        plugin.sendMessageToUI(1, new byte[] {4});
        shadowOf(Looper.getMainLooper()).idle();
        // Neither message may change the active flag left by startup.
        assertTrue(TelmerexSdk.getInstance().getActive());
        plugin.sendMessageToUI(0, new byte[] {0x01});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TelmerexSdk.getInstance().getActive());
    }

    @Test
    public void aMifareIdThatIsNotEightBytesFailsToTheSdk() throws Exception {
        TelmerexSdk sdk = TelmerexSdk.getInstance();
        // door is four bytes, so activate fails the eight-byte SOID check before any applet is
        // opened, and the failure shows up in the SDK log.
        TechnologyFactory.create(Technologies.MIFARE_CLASSIC, sdk.getSeConnection(SeType.BLE, true), null, sdk).activate("door", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("TELMEREX-SDK").stream().anyMatch(l -> l.msg.contains("Invalid SOID length")));
    }

    @Test
    public void aReplyWithAnUnknownOperationOrNoApplicationListFails() throws Exception {
        List<String> results = new ArrayList<>();
        // Both handlers get a status they accept, yet each must report fail -1: one for the
        // operation RESET, the other for a reply with no application list.
        JSONObject ok = new JSONObject().put("code", 29000).put("description", "OK");
        new OperationsHandler(new OperationsListener() {
            public void onOperations(Operations operations) { results.add(operations.name()); }
            public void fail(int code, String description) { results.add("fail " + code); }
        }).handleResponse(new JSONObject().put("nextOperationResponse", new JSONObject().put("status", ok).put("operation", "RESET")));
        new WalletApplicationsHandler(new WalletApplicationsListener() {
            public void onApplicationsReceived(List<WalletApplication> applications) { results.add(applications.size() + " apps"); }
            public void fail(int code, String description) { results.add("fail " + code); }
        }).handleResponse(new JSONObject().put("synchDeviceFromWalletResponse", new JSONObject().put("status", ok)));
        assertEquals(Arrays.asList("fail -1", "fail -1"), results);
    }

    @Test
    public void anAppKeepsTheMetadataMergedIntoItAndParcelled() {
        WalletMetadata metadata = new WalletMetadata();
        metadata.setName("door");
        WalletApplication app = new WalletApplication("door", "p", AppStatus.DEPLOYED, "1", null, Technologies.BLE, SeType.BLE, 7);
        // The app starts without metadata and takes it from the merged app.
        app.mergeApp(new WalletApplication("door", "p", AppStatus.DEPLOYED, "2", metadata, Technologies.BLE, SeType.BLE, 7));
        assertEquals("door", app.getMetadata().getName());

        Map<String, Object> custom = new HashMap<>();
        // A custom parameter holding a plain Object must not stop the parcel from carrying name,
        // technology and qualifier.
        custom.put("handle", new Object());
        metadata.setCustomParameters(custom);
        Parcel parcel = Parcel.obtain();
        app.writeToParcel(parcel, 0);
        // The read must start at the beginning of the parcel, where writeToParcel began.
        parcel.setDataPosition(0);
        WalletApplication read = WalletApplication.CREATOR.createFromParcel(parcel);
        assertEquals("door", read.getMetadata().getName());
        assertEquals(Technologies.BLE, read.getTechnologyName());
        assertEquals(7, read.getQualifier());
    }
}

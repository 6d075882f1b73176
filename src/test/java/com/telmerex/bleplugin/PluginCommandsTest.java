/*
 * Drives the plugin through a fresh PluginHarness in each test, sending JSON commands and checking
 * the status and fields of each reply. It also checks the SettingsManager values the commands
 * change, and the GATT server and advertiser that the Robolectric shadows record. Every test that
 * touches the key file first WRITEs the harness's fixed file, because INVENTORY, READ, ACTIVATE,
 * DELETE and AFTER_REGISTRATION act on it. One test plays the lock side by connecting a
 * LockStandIn to the server the plugin set up.
 */
package com.telmerex.bleplugin;

import static com.telmerex.bleplugin.PluginHarness.DATA;
import static com.telmerex.bleplugin.PluginHarness.FILE_ID;
import static com.telmerex.bleplugin.PluginHarness.KEY_RO;
import static com.telmerex.bleplugin.PluginHarness.b64;
import static com.telmerex.bleplugin.PluginHarness.unb64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.telmerex.ble.BleLib.lib.BleLogger;
import com.telmerex.bleplugin.standin.LockStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The plugin's JSON commands, sent as BleConnection / TelmerexSdk send them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LockStandIn.Radio.class, LockStandIn.Air.class})
public class PluginCommandsTest {
    // Replaced in start before every test; the harness clears the plugin's singletons, so no test
    // sees settings or files left by another.
    private PluginHarness sdk;

    @Before
    public void start() throws Exception {
        sdk = new PluginHarness();
    }

    // getInt throws JSONException when the reply has no status, so a malformed reply fails the
    // test instead of passing on a default.
    private static int status(JSONObject reply) throws Exception {
        return reply.getInt("status");
    }

    @Test
    public void bluetoothSupportedFollowsTheBleFeature() throws Exception {
        // The harness turns FEATURE_BLUETOOTH_LE on, so the first answer is 1; clearing the
        // feature on the shadow package manager must flip it to 0 on the same plugin.
        assertEquals(1, sdk.send("BLUETOOTH_SUPPORTED").getInt("supported"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(0, sdk.send("BLUETOOTH_SUPPORTED").getInt("supported"));
    }

    @Test
    public void configParamUpdated() throws Exception {
        // Two accepted values give status 0, while the non-numeric rssi value near gives -102.
        assertEquals(0, status(sdk.send("CONFIG_PARAM_UPDATED", "rssi", "-70")));
        assertEquals(0, status(sdk.send("CONFIG_PARAM_UPDATED", "powerlevel", "low")));
        assertEquals(-102, status(sdk.send("CONFIG_PARAM_UPDATED", "rssi", "near")));
    }

    @Test
    public void configKeysMatchInAnyCase() throws Exception {
        // The key is sent in mixed case, and the value all_files must still select the AllFiles
        // communication mode.
        assertEquals(0, status(sdk.send("CONFIG_PARAM_UPDATED", "FileSelectionMode", "all_files")));
        assertEquals(SettingsManager.BleCommunicationMode.BLECommunicationModeAllFiles, SettingsManager.getInstance().getBLECommunicationMode());
        // An upper-case RSSI is still checked as rssi, so near is refused with -102 exactly as in
        // the lower-case test.
        assertEquals(-102, status(sdk.send("CONFIG_PARAM_UPDATED", "RSSI", "near")));
    }

    @Test
    public void setDeviceId() throws Exception {
        // The device id travels as Base64 and must reach SettingsManager as the same four raw
        // bytes.
        assertEquals(0, status(sdk.send("SET_DEVICE_ID", "deviceId", b64(new byte[] {1, 2, 3, 4}))));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, SettingsManager.getInstance().getUniqueDeviceID());
        // Without the deviceId field the command fails with -202.
        assertEquals(-202, status(sdk.send("SET_DEVICE_ID")));
    }

    @Test
    public void writeThenInventoryAndRead() throws Exception {
        assertEquals(0, status(sdk.write()));
        // INVENTORY lists the file id Base64-encoded, together with the customer app id and
        // qualifier given in WRITE.
        JSONObject file = sdk.send("INVENTORY").getJSONArray("files").getJSONObject(0);
        assertArrayEquals(FILE_ID, unb64(file.getString("filename")));
        assertEquals("door-1", file.getString("walletCustomerAppId"));
        assertEquals(7, file.getInt("qualifier"));

        JSONObject read = sdk.send("READ", "filename", b64(FILE_ID));
        assertEquals(0, status(read));
        assertArrayEquals(KEY_RO, unb64(read.getString("keyRO")));
        // READ hands back the padded 48 bytes as data, while filesize keeps the real length of 34.
        assertArrayEquals(Arrays.copyOf(DATA, 48), unb64(read.getString("data")));
        assertEquals(DATA.length, read.getInt("filesize"));
    }

    @Test
    public void fileIdWithBytesUnder0x10KeepsItsServiceUuidAndTheLockGetsReplies() throws Exception {
        // The file id starts 0x10, 2, 3, 4, and each byte must keep two hex digits in the service
        // UUID, so the UUID starts 10020304 rather than 10234.
        sdk.write(PluginHarness.bytes(0x10, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));
        sdk.activate();
        assertEquals(UUID.fromString("10020304-0001-1000-8000-E83935499F35"), LockStandIn.Radio.server.getServices().get(0).getUuid());
        // Plays the lock: after connecting to the plugin's GATT server, it must read back the
        // state 3, 0, 0, 0.
        LockStandIn lock = new LockStandIn("00:11:22:33:44:55");
        lock.connect();
        assertArrayEquals(new byte[] {3, 0, 0, 0}, lock.getState());
    }

    @Test
    public void activateAddsTheServiceAndAdvertisesThenDeactivate() throws Exception {
        sdk.write();
        assertEquals(0, status(sdk.activate()));
        BluetoothGattServer server = LockStandIn.Radio.server;
        BluetoothGattService service = server.getServices().get(0);
        // The service UUID takes FILE_ID's first four bytes, A1 B2 C3 D4, ahead of a fixed
        // remainder.
        assertEquals(UUID.fromString("A1B2C3D4-0001-1000-8000-E83935499F35"), service.getUuid());
        assertTrue(service.getCharacteristic(LockStandIn.WRITE_UUID) != null && service.getCharacteristic(LockStandIn.READ_UUID) != null);
        // The advertisement must carry that same fixed remainder with the first 32 bits zero, not
        // the file's own service UUID.
        assertEquals(ParcelUuid.fromString("00000000-0001-1000-8000-E83935499F35"),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0));
        // Message code 2 to the SDK carries 1 after activation and 0 after deactivation.
        assertArrayEquals(new byte[] {1}, sdk.lastMessage(2));

        // DEACTIVATE names the file by the same customer app id and qualifier used in WRITE and
        // ACTIVATE, and must empty the GATT server.
        assertEquals(0, status(sdk.send("DEACTIVATE", "walletCustomerAppId", "door-1", "qualifier", 7)));
        assertTrue(server.getServices().isEmpty());
        assertArrayEquals(new byte[] {0}, sdk.lastMessage(2));
    }

    @Test
    public void disableDeferredWhileAReplyWasInFlightIsDoneOnceItIsSent() throws Exception {
        sdk.write();
        sdk.activate();
        // The project number comes from FILE_ID via ByteUtils, first to hex and then to an int,
        // and keys the communicator calls below.
        int project = ByteUtils.hexToInt(ByteUtils.toHex(FILE_ID));
        // Putting the connection in WaitForDisable and then reporting a sent reply must complete
        // the deferred disable, leaving the server with no services.
        BleCommunicator.getInstance().setConnectionState(BleCommunicator.ConnectionState.ConnectionStateWaitForDisable, project);
        BleCommunicator.getInstance().onDataSent(project, new byte[0], UUID.randomUUID());
        assertTrue(LockStandIn.Radio.server.getServices().isEmpty());
    }

    @Test
    public void activateThatFailedIsTriedAgain() throws Exception {
        // Started with Bluetooth off, the plugin adds the file's project under the master-mode UUID,
        // so enabling it fails once Bluetooth is on.
        sdk = new PluginHarness(BluetoothAdapter.STATE_OFF);
        sdk.write();
        sdk.bluetooth(BluetoothAdapter.STATE_ON);
        int failed = status(sdk.activate());
        assertTrue(failed != 0);
        // A retry must fail again with exactly the same non-zero status as the first attempt.
        assertEquals(failed, status(sdk.activate()));
    }

    @Test
    public void bleLoggerComesUpOnAWorkerThread() throws Exception {
        // Clears BleLogger's static instance so that the getInstance call below has to create the
        // logger on the worker thread.
        Field instance = BleLogger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // get waits for the worker thread and rethrows any exception from getInstance as
        // ExecutionException, which fails the test.
        FutureTask<BleLogger> logger = new FutureTask<>(BleLogger::getInstance);
        new Thread(logger).start();
        assertNotNull(logger.get());
    }

    @Test
    public void deleteRemovesTheKeyFile() throws Exception {
        sdk.write();
        // After DELETE, both a READ and a second DELETE of the same file give -100.
        assertEquals(0, status(sdk.send("DELETE", "filename", b64(FILE_ID))));
        assertEquals(-100, status(sdk.send("READ", "filename", b64(FILE_ID))));
        assertEquals(-100, status(sdk.send("DELETE", "filename", b64(FILE_ID))));
    }

    @Test
    public void afterRegistrationDeletesTheKeyFiles() throws Exception {
        sdk.write();
        // AFTER_REGISTRATION must leave INVENTORY with an empty files array.
        assertEquals(0, status(sdk.send("AFTER_REGISTRATION")));
        assertEquals(0, sdk.send("INVENTORY").getJSONArray("files").length());
    }

    @Test
    public void idcMessageIsQueuedForTheLock() throws Exception {
        // The data must come out of SettingsManager's queue as the same bytes; leaving data out
        // gives -202, as SET_DEVICE_ID does without deviceId.
        assertEquals(0, status(sdk.send("IDC_MESSAGE", "code", 1, "data", b64("open".getBytes()))));
        assertArrayEquals("open".getBytes(), SettingsManager.getInstance().getNextMessageFromQueue());
        assertEquals(-202, status(sdk.send("IDC_MESSAGE", "code", 1)));
    }
}

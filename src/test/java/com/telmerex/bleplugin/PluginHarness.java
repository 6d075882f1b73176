/*
 * Builds a PluginConnection after reflection-clearing the SettingsManager, BleCommunicator and
 * ActiveFileManager singletons, turning the BLE feature on and putting the adapter in the
 * requested state. The harness registers itself as the plugin's SdkListener. Each command goes as
 * JSON text through PluginConnection.exchange, and the reply is parsed back into JSON. After each
 * command and each Bluetooth change, the main looper is idled so work the plugin posted has run
 * before the test looks. Messages the plugin sends to the UI are kept in order for lastMessage.
 */
package com.telmerex.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.telmerex.ble.extensions.SdkListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts the plugin as TelmerexSdk does (adapter on, BLE feature) and sends it the SDK's JSON commands. */
final class PluginHarness implements SdkListener {
    /**
     * Its first four bytes are what the tests expect at the head of the GATT service UUID.
     */
    static final byte[] FILE_ID = bytes(0xA1, 0xB2, 0xC3, 0xD4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
    static final byte[] KEY_RO = bytes(0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, 0x87, 0x98, 0xA9, 0xBA, 0xCB, 0xDC, 0xED, 0xFE, 0x0F);
    static final byte[] KEY_RW = bytes(0x01, 0x12, 0x23, 0x34, 0x45, 0x56, 0x67, 0x78, 0x89, 0x9A, 0xAB, 0xBC, 0xCD, 0xDE, 0xEF, 0xF0);
    /**
     * These are 34 ASCII bytes, so write pads them to 48.
     */
    static final byte[] DATA = "door 1, floor 2: opening code 4711".getBytes(StandardCharsets.US_ASCII);

    /**
     * The two lists run in parallel: codes.get(i) is the code of messages.get(i), and
     * sendMessageToUI appends to both together.
     */
    final List<Integer> codes = new ArrayList<>();
    final List<byte[]> messages = new ArrayList<>();
    final PluginConnection plugin;

    PluginHarness() throws Exception {
        this(BluetoothAdapter.STATE_ON);
    }

    /** Starts the plugin with the phone's Bluetooth in adapterState. */
    PluginHarness(int adapterState) throws Exception {
        // Clears each singleton's static instance so the plugin built below starts with no state
        // from an earlier test; a class without such a field throws NoSuchFieldException here.
        for (Class<?> c : new Class<?>[] {SettingsManager.class, BleCommunicator.class, ActiveFileManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_SUPPORTED depends on this feature and one test turns it off, so each harness
        // sets it on again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(adapterState);
        plugin = new PluginConnection(app, this);
    }

    @Override
    public void sendMessageToUI(int code, byte[] data) {
        codes.add(code);
        messages.add(data);
    }

    /** The data of the last message with this code sent to the SDK. */
    byte[] lastMessage(int code) {
        // lastIndexOf gives -1 when no message had this code, and get(-1) then throws
        // IndexOutOfBoundsException.
        return messages.get(codes.lastIndexOf(code));
    }

    @Override
    public String getConfigParam(String key) {
        // This listener holds no configuration, so every key answers null.
        return null;
    }

    /** Switches the phone's Bluetooth to adapterState and tells the plugin, as the system does. */
    void bluetooth(int adapterState) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(adapterState);
        // The intent carries no state extras; the new state exists only on the shadow adapter set
        // just above.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject send(JSONObject command) throws Exception {
        // exchange gets null as its first argument, and both the command and the reply are
        // converted with the platform default charset.
        JSONObject reply = new JSONObject(new String(plugin.exchange(null, command.toString().getBytes())));
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    JSONObject send(String operation, Object... fields) throws Exception {
        JSONObject command = new JSONObject().put("operation", operation);
        // Fields are key, value pairs, so send("READ", "filename", x) gives
        // {"operation":"READ","filename":x}; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            command.put((String) fields[i], fields[i + 1]);
        }
        return send(command);
    }

    /** WRITE of the key file as the ID-connect server hands it on (data padded to 16-byte blocks). */
    JSONObject write() throws Exception {
        return write(FILE_ID);
    }

    JSONObject write(byte[] fileId) throws Exception {
        // data is DATA padded with zeros to 48 bytes (three 16-byte blocks), while filesize stays
        // 34, which is what READ must return.
        return send("WRITE", "filename", b64(fileId), "walletCustomerAppId", "door-1", "qualifier", 7,
                "keyRO", b64(KEY_RO), "keyRW", b64(KEY_RW), "keyDeriveInfo", b64(bytes(0, 0, 0, 1)),
                "data", b64(Arrays.copyOf(DATA, 48)), "filesize", DATA.length);
    }

    JSONObject activate() throws Exception {
        // Names the file by the customer app id and qualifier that write sends.
        return send("ACTIVATE", "walletCustomerAppId", "door-1", "qualifier", 7);
    }

    static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    static byte[] unb64(String value) {
        // The MIME decoder also accepts Base64 split by line breaks.
        return Base64.getMimeDecoder().decode(value);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only the low 8 bits, so 0xA1 becomes -95 and values above 255 wrap
            // around.
            b[i] = (byte) values[i];
        }
        return b;
    }
}

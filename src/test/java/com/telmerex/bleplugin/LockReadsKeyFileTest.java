/*
 * Runs the BLE plugin between PluginHarness, which sends it the SDK's commands, and LockStandIn,
 * which talks to it as a lock over the GATT server. Before each test, the harness sets the device
 * id and writes and activates the key file, and then a lock connects. Each test drives the lock's
 * frames and checks the status bytes and what the plugin passed back to the harness.
 */
package com.telmerex.bleplugin;

import static com.telmerex.bleplugin.PluginHarness.DATA;
import static com.telmerex.bleplugin.PluginHarness.FILE_ID;
import static com.telmerex.bleplugin.PluginHarness.KEY_RO;
import static com.telmerex.bleplugin.PluginHarness.KEY_RW;
import static com.telmerex.bleplugin.PluginHarness.b64;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmerex.ble.BleLib.lib.BleLibCallback;
import com.telmerex.ble.BleLib.lib.BleLibManager;
import com.telmerex.ble.BleLib.lib.BleLibTypes;
import com.telmerex.bleplugin.standin.LockStandIn;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stand-in lock reads an activated key file over the plugin's GATT server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LockStandIn.Radio.class, LockStandIn.Air.class})
public class LockReadsKeyFileTest {
    private PluginHarness sdk;
    private LockStandIn lock;

    @Before
    public void activateKeyFileAndConnect() throws Exception {
        sdk = new PluginHarness();
        // A four-byte device id, which shows up later in the lock's infos answer.
        sdk.send("SET_DEVICE_ID", "deviceId", b64(new byte[] {9, 8, 7, 6}));
        sdk.write();
        sdk.activate();
        lock = new LockStandIn("00:11:22:33:44:55");
        lock.connect();
    }

    @Test
    public void lockReadsTheFileAndExchangesMessages() throws Exception {
        sdk.send("IDC_MESSAGE", "code", 1, "data", b64("welcome".getBytes()));
        // The IDC_MESSAGE leaves state {3, 0, 0, 0}; after authentication byte 3 becomes 3, and a
        // refused read sets it back to 0.
        assertArrayEquals(new byte[] {3, 0, 0, 0}, lock.getState());
        byte[] infos = lock.infos();
        assertEquals(0, infos[2]);
        // Bytes 9 to 14 of infos hold 1, then the id's length 4, then the id set in setup.
        assertArrayEquals(new byte[] {1, 4, 9, 8, 7, 6}, Arrays.copyOfRange(infos, 9, 15));
        assertEquals(0, lock.select(FILE_ID)[2]);
        assertEquals(0, lock.authenticate(0, KEY_RO));
        assertEquals(3, lock.getState()[3]);

        // A 48-byte read with a valid MAC: byte 3 gives the count and the data starts at byte 4.
        byte[] read = lock.read(0, 48, true);
        assertEquals(48, read[3]);
        assertArrayEquals(Arrays.copyOf(DATA, 48), Arrays.copyOfRange(read, 4, 52));
        assertArrayEquals(new byte[] {0, 6, 'd', 'o', 'o', 'r', '-', '1', 1, 4, 0, 0, 0, 7}, sdk.lastMessage(4));

        // A 150-byte report reaches the harness whole as lastMessage(0), and the lock's reply is
        // the data queued by IDC_MESSAGE.
        byte[] report = new byte[150];
        Arrays.fill(report, (byte) 'o');
        assertArrayEquals("welcome".getBytes(), lock.message(report));
        assertArrayEquals(report, sdk.lastMessage(0));
    }

    @Test
    public void lockWritesWithTheReadWriteKey() throws Exception {
        lock.infos();
        lock.select(FILE_ID);
        // Key 1 with the read-write key allows a write; the block written at offset 16 comes back
        // in bytes 16 to 31 of the harness's READ.
        assertEquals(0, lock.authenticate(1, KEY_RW));
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 'x');
        assertEquals(0, lock.write(16, block)[2]);
        byte[] data = PluginHarness.unb64(sdk.send("READ", "filename", b64(FILE_ID)).getString("data"));
        assertArrayEquals(block, Arrays.copyOfRange(data, 16, 32));
    }

    @Test
    public void readWithWrongMacIsRefused() throws Exception {
        lock.infos();
        lock.select(FILE_ID);
        lock.authenticate(0, KEY_RO);
        // A read without a valid MAC is answered with {3, 3, 0x80, 0} and drops the
        // authentication.
        assertArrayEquals(new byte[] {3, 3, (byte) 0x80, 0}, lock.read(0, 16, false));
        assertEquals(0, lock.getState()[3]);
    }

    @Test
    public void nextLockConnectsAfterTheFirstLeaves() throws Exception {
        // Once the disconnect is processed on the main looper the harness gets {5}, and a lock at
        // another address can then connect.
        lock.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {5}, sdk.lastMessage(1));
        LockStandIn next = new LockStandIn("00:11:22:33:44:66");
        next.connect();
        assertEquals(0, next.infos()[2]);
    }

    @Test
    public void readLeftAfterItsFirstChunkDoesNotAllowTheNextRead() throws Exception {
        // The plugin's BleLibManager is taken by reflection and its callback replaced, so in this
        // test onReadRequest alone decides whether a read is allowed.
        Field field = BleCommunicator.class.getDeclaredField("bleLib");
        field.setAccessible(true);
        BleLibManager bleLib = (BleLibManager) field.get(BleCommunicator.getInstance());
        final boolean[] allowed = {true};
        bleLib.setCallback(new BleLibCallback() {
            public void onStateChanged(BleLibTypes.BleLibState state) {}
            public void onServiceEnabled(int projectNumber) {}
            public void onServiceDisabled(int projectNumber) {}
            public void onDataReceived(int projectNumber, byte[] data, UUID device) {}
            public void onDataSent(int projectNumber, byte[] data, UUID device) {}
            public boolean onReadRequest(int projectNumber, UUID device) {
                return allowed[0];
            }
        });
        // 40 bytes are written under the project number made from the file id's hex. The first
        // chunk is allowed; then the callback refuses, and the read of the same chunk returns
        // null.
        bleLib.writeData(ByteUtils.hexToInt(ByteUtils.toHex(FILE_ID)), new byte[40], 0);
        assertNotNull(lock.readChunk(0));
        allowed[0] = false;
        assertNull(lock.readChunk(0));
    }

    @Test
    public void frameAfterACancelledLongWriteIsAnswered() throws Exception {
        // After a cancelled prepared write, the next frame still gets the normal state answer.
        assertTrue(lock.cancelPreparedWrite(new byte[] {1, 0}));
        assertArrayEquals(new byte[] {3, 0, 0, 0}, lock.getState());
    }

    @Test
    public void frameWithWrongLengthIsRefused() throws Exception {
        // A frame whose length is wrong is answered with status 2 in byte 2, and frame {5, 0} gets
        // no answer at all.
        assertArrayEquals(new byte[] {3, 0, 2, 0}, lock.send(new byte[] {2, 0, 0}));
        assertNull(lock.send(new byte[] {5, 0}));
    }
}

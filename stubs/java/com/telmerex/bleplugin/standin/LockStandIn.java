// Stand-in for a lock (the BLE reader), a device that cannot be had here. It connects as a central to the GATT server
// the phone's BLE plugin opens, through Robolectric's Bluetooth shadows (Radio and Air below play the phone's Bluetooth
// stack: Radio notes the server a service is added to and reports the service added, Air reports advertising started),
// writes its requests to the write characteristic and reads the replies from the read characteristic, 22 bytes a read
// as with the smallest MTU. Tests name both shadows: @Config(shadows = {LockStandIn.Radio.class, LockStandIn.Air.class}).
// Frames: requests [len][cmd]..., replies [len][cmd][status]...: GET_STATE 00, INFOS 01, SELECT 02 (16-byte file id),
// CHALLENGE F0 and AUTH F1 with the key file's key, READ 03 and WRITE 04 with their MAC, MESSAGE 05 (encrypted, MAC'd).
// Session keys come from rndA xor rndB; MACs are CMAC-AES128 chained from one frame to the next, truncated to 8 bytes.
// Only the JDK's AES serves it (its CMAC is its own); it calls none of the plugin's classes.
package com.telmerex.bleplugin.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

public class LockStandIn {
    public static final UUID WRITE_UUID = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    public static final UUID READ_UUID = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final int CHUNK = 22;
    private static final byte[] INIT_IV = "IDCONNECT INIT V".getBytes(StandardCharsets.US_ASCII);

    private final BluetoothDevice device;
    private ShadowBluetoothGattServer server;
    private BluetoothGattServerCallback callback;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic readChar;
    private int requestId = 1;

    private byte[] cmacKey;
    private byte[] cryptKey;
    private byte[] chainIv;

    public LockStandIn(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Connects to the server and picks the service that carries the lock's characteristics. */
    public void connect() {
        server = Shadow.extract(Radio.server);
        callback = server.getGattServerCallback();
        for (BluetoothGattService service : Radio.server.getServices()) {
            if (service.getCharacteristic(WRITE_UUID) != null) {
                writeChar = service.getCharacteristic(WRITE_UUID);
                readChar = service.getCharacteristic(READ_UUID);
            }
        }
        server.notifyConnection(device);
    }

    public void disconnect() {
        server.notifyDisconnection(device);
    }

    /** Writes one frame and reads the reply; null when the phone gives none. */
    public byte[] send(byte[] frame) {
        callback.onCharacteristicWriteRequest(device, requestId++, writeChar, false, true, 0, frame);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] chunk;
        do {
            callback.onCharacteristicReadRequest(device, requestId++, reply.size(), readChar);
            List<byte[]> responses = server.getResponses();
            chunk = responses.get(responses.size() - 1);
            if (chunk == null) {
                return null;
            }
            chunk = Arrays.copyOf(chunk, Math.min(CHUNK, chunk.length));
            reply.write(chunk, 0, chunk.length);
        } while (chunk.length == CHUNK);
        return reply.toByteArray();
    }

    /** Reads one chunk of the reply at offset; null when the phone refuses the read. */
    public byte[] readChunk(int offset) {
        callback.onCharacteristicReadRequest(device, requestId++, offset, readChar);
        List<byte[]> responses = server.getResponses();
        return responses.get(responses.size() - 1);
    }

    /** Prepares part of a frame (long write) and cancels it; true when the phone answers the cancel. */
    public boolean cancelPreparedWrite(byte[] part) {
        callback.onCharacteristicWriteRequest(device, requestId++, writeChar, true, true, 0, part);
        int answered = server.getResponses().size();
        callback.onExecuteWrite(device, requestId++, false);
        return server.getResponses().size() > answered;
    }

    public byte[] getState() {
        return send(new byte[] {1, 0});
    }

    /** INFOS with the lock's version as TLV 0; the reply carries the phone's version and device id. */
    public byte[] infos() {
        return send(new byte[] {7, 1, 0, 4, 1, 0, 0, 0});
    }

    public byte[] select(byte[] fileId) {
        return send(concat(new byte[] {17, 2}, fileId));
    }

    /**
     * CHALLENGE (mode 0 read-only with keyRO, 1 read-write with keyRW) and AUTH: the phone sends rndA
     * encrypted, the lock answers rndB || rndA in CBC from INIT_IV and checks rndB encrypted in return.
     * Returns the AUTH reply's status.
     */
    public int authenticate(int mode, byte[] key) throws GeneralSecurityException {
        byte[] challenge = send(new byte[] {2, (byte) 0xF0, (byte) mode});
        if (challenge[2] != 0) {
            return challenge[2] & 0xff;
        }
        byte[] rndA = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, null, Arrays.copyOfRange(challenge, 3, 19));
        byte[] rndB = new byte[16];
        new SecureRandom().nextBytes(rndB);
        byte[] token = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", key, INIT_IV, concat(rndB, rndA));
        byte[] reply = send(concat(new byte[] {33, (byte) 0xF1}, token));
        if (reply[2] != 0) {
            return reply[2] & 0xff;
        }
        if (!Arrays.equals(Arrays.copyOfRange(reply, 3, 19), aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, rndB))) {
            throw new GeneralSecurityException("phone did not prove the key");
        }
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (rndA[i] ^ rndB[i]);
        }
        cmacKey = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", seed, null, "INITVECTOR KEY4C".getBytes(StandardCharsets.US_ASCII));
        cryptKey = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", seed, null, "INITVECTOR KEY4E".getBytes(StandardCharsets.US_ASCII));
        chainIv = INIT_IV.clone();
        return 0;
    }

    /** READ of length bytes at offset; a good reply is [len][03][00][n][data][MAC], checked here. */
    public byte[] read(int offset, int length, boolean goodMac) throws GeneralSecurityException {
        byte[] frame = {12, 3, (byte) (offset >> 8), (byte) offset, (byte) length};
        byte[] mac = mac(frame);
        if (!goodMac) {
            mac[0] ^= 1;
        }
        byte[] reply = send(concat(frame, mac));
        if (reply[2] == 0) {
            checkMac(reply);
        }
        return reply;
    }

    /** WRITE of data (16-byte blocks) at offset, MAC'd; needs the read-write key. */
    public byte[] write(int offset, byte[] data) throws GeneralSecurityException {
        byte[] frame = concat(new byte[] {(byte) (data.length + 12), 4, (byte) (offset >> 8), (byte) offset, (byte) data.length}, data);
        byte[] reply = send(concat(frame, mac(frame)));
        if (reply[2] == 0) {
            checkMac(reply);
        }
        return reply;
    }

    /** MESSAGE: sends text (encrypted, MAC'd) and returns the phone's next message in plain. */
    public byte[] message(byte[] text) throws GeneralSecurityException {
        byte[] enc = encrypt(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
        byte[] frame = concat(new byte[] {(byte) (enc.length + 10), 5, (byte) text.length}, enc);
        byte[] reply = send(concat(frame, mac(frame)));
        if (reply[2] != 0) {
            throw new GeneralSecurityException("MESSAGE refused: " + reply[2]);
        }
        byte[] data = Arrays.copyOfRange(reply, 4, reply.length - 8);
        byte[] plain = data.length > 0 ? decrypt(data) : data;
        checkMac(reply);
        return Arrays.copyOf(plain, reply[3] & 0xff);
    }

    private byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        if (plain.length == 0) {
            return plain;
        }
        byte[] enc = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", cryptKey, chainIv, plain);
        chainIv = Arrays.copyOfRange(enc, enc.length - 16, enc.length);
        return enc;
    }

    private byte[] decrypt(byte[] enc) throws GeneralSecurityException {
        byte[] plain = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", cryptKey, chainIv, enc);
        chainIv = Arrays.copyOfRange(enc, enc.length - 16, enc.length);
        return plain;
    }

    /** The first 8 bytes of the CMAC over data, chained from the last one. */
    private byte[] mac(byte[] data) throws GeneralSecurityException {
        chainIv = cmac(cmacKey, chainIv, data);
        return Arrays.copyOf(chainIv, 8);
    }

    private void checkMac(byte[] reply) throws GeneralSecurityException {
        byte[] expected = mac(Arrays.copyOf(reply, reply.length - 8));
        if (!Arrays.equals(expected, Arrays.copyOfRange(reply, reply.length - 8, reply.length))) {
            throw new GeneralSecurityException("wrong MAC from the phone");
        }
    }

    /** CMAC-AES128 (RFC 4493) whose chain starts at iv instead of zeros. */
    public static byte[] cmac(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        byte[] k1 = doubled(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, new byte[16]));
        byte[] k2 = doubled(k1);
        int blocks = Math.max(1, (data.length + 15) / 16);
        byte[] x = iv == null ? new byte[16] : iv.clone();
        for (int i = 0; i < blocks; i++) {
            int n = Math.min(16, data.length - i * 16);
            byte[] block = Arrays.copyOfRange(data, i * 16, i * 16 + 16);
            if (i == blocks - 1) {
                if (n < 16) {
                    Arrays.fill(block, n, 16, (byte) 0);
                    block[n] = (byte) 0x80;
                }
                byte[] k = n == 16 ? k1 : k2;
                for (int j = 0; j < 16; j++) {
                    block[j] ^= k[j];
                }
            }
            for (int j = 0; j < 16; j++) {
                x[j] ^= block[j];
            }
            x = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, x);
        }
        return x;
    }

    private static byte[] doubled(byte[] b) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xff) >>> 7 : 0));
        }
        if ((b[0] & 0x80) != 0) {
            r[15] ^= (byte) 0x87;
        }
        return r;
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * The phone's Bluetooth stack as far as the lock needs it: it notes the GATT server a service is added to
     * and, like the stack, reports the service added afterwards on the main thread.
     */
    @Implements(BluetoothGattServer.class)
    public static class Radio extends ShadowBluetoothGattServer {
        public static BluetoothGattServer server;
        @RealObject
        private BluetoothGattServer realServer;

        @Implementation
        @Override
        protected boolean addService(final BluetoothGattService service) {
            boolean added = super.addService(service);
            server = realServer;
            final BluetoothGattServerCallback serverCallback = getGattServerCallback();
            new Handler(Looper.getMainLooper()).post(() -> serverCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
            return added;
        }

        @Resetter
        public static void reset() {
            server = null;
        }
    }

    /** The phone's stack reports advertising started, as it does once the radio advertises. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Air extends ShadowBluetoothLeAdvertiser {
        @Implementation
        @Override
        protected void startAdvertising(final AdvertiseSettings settings, AdvertiseData data, final AdvertiseCallback callback) {
            super.startAdvertising(settings, data, callback);
            new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
        }
    }
}

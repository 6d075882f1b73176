package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * Class wrapper for BluetoothGattCharacteristic data.
 */
final class KeyData {
    /// Logger
    private static final BleLogger logger = BleLogger.getInstance();

    /// Characteristic UUID
    private UUID              uuid          = null;
    /// Characteristic Access condition
    private BleTypes.Access   access        = null;
    /// Characteristic storage size
    private int               capacity      = 0;

    /// Length of pending data
    private int               pendingLength = 0;
    /// Length of committed data
    private int               dataLength    = 0;

    /// Buffer for uncommitted data (Data to write)
    private byte[] pendingData = null;
    /// Buffer for committed data (Data to read)
    private byte[] committedData = null;

    /// Characteristic object
    private BluetoothGattCharacteristic characteristic = null;

    /// Base UUID of service
    private UUID baseUuid = null;

    /**
     * Constructor.
     * @param uuid UUID of this characteristic
     * @param baseUuid Base UUID
     * @param access Access condition of this characteristic
     * @throws BleServiceException Error while Bluetooth init
     */
    public KeyData(UUID uuid, UUID baseUuid, BleTypes.Access access) throws BleServiceException {
        // Every characteristic gets a fixed capacity of 250 bytes. Both buffers below are sized to
        // it, so write never has to grow them.
        logger.log(BleLogger.LogLevel.LogLevelVerbose, "BluetoothCharacteristic",
                   "Init Bluetooth Characteristic with UUID " + uuid + " and capacity of 250 bytes");
        this.uuid = uuid;
        this.capacity = 250;
        this.access = access;
        this.baseUuid = baseUuid;

        // The two buffers are the same size so that commit can swap them instead of copying. Both
        // start zeroed, with nothing pending or committed.
        this.committedData = new byte[250];
        this.pendingData = new byte[250];
        this.dataLength = 0;
        this.pendingLength = 0;

        int properties = 0;
        int permissions = 0;

        // BleAccessNotSet gets its own message. Any other value not matched below falls to the
        // default case.
        if (this.access == BleTypes.Access.BleAccessNotSet) {
            throw new BleServiceException("Error during BluetoothCharacteristic init, set Access condition.");
        }
        // The access condition sets matching property and permission bits. For example, read-write
        // sets both READ flags and both WRITE flags.
        switch (this.access) {
            case BleAccessReadOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ;
                break;
            case BleAccessWriteOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            case BleAccessReadWrite:
                properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            default:
                throw new BleServiceException("Error during BluetoothCharacteristic init");
        }
        try {
            this.characteristic = new BluetoothGattCharacteristic(this.uuid, properties, permissions);
        } catch (Exception e) {
            throw new BleServiceException("Error during BluetoothCharacteristic init", e);
        }
    }

    /**
     * Writes a chunk of data to the pending buffer.
     * @param data Data to write
     * @param offset Data offset in buffer
     */
    public final void write(byte[] data, int offset) {
        // data.length is compared with capacity - offset only after offset is known to be in
        // range. That form cannot overflow int, as offset + data.length could. With capacity 250,
        // 10 bytes at offset 240 fit and 11 are rejected.
        if (offset < 0 || offset > this.capacity || data.length > this.capacity - offset) {
            throw new IllegalArgumentException("Write of " + data.length + " bytes at offset " + offset
                                               + " exceeds capacity of " + this.capacity + " bytes");
        }

        System.arraycopy(data, 0, this.pendingData, offset, data.length);
        // pendingLength is the end of the furthest write, not a running sum. Writing 20 bytes at 0
        // and then 5 bytes at 10 leaves it at 20, so writes may arrive in any order.
        this.pendingLength = Math.max(this.pendingLength, offset + data.length);
    }

    /**
     * Clear pending buffer.
     */
    public final void clearPending() {
        // Only the range up to pendingLength is zeroed.
        Arrays.fill(this.pendingData, 0, this.pendingLength, (byte)0x00);
        this.pendingLength = 0;
    }

    /**
     * Commit data.
     */
    public final void commit() {
        // The pending buffer becomes the committed one, and the old committed buffer is reused for
        // pending. Readers see a whole pending write at once, and no bytes are copied.
        this.dataLength = this.pendingLength;
        byte[] tmp = this.committedData;
        this.committedData = this.pendingData;
        this.pendingData = tmp;
        this.clearPending();
    }

    /**
     * Returns stored BluetoothGattCharacteristic data.
     * @return BluetoothGattCharacteristic data
     */
    public final byte[] getData() {
        // Returns a copy of the committed bytes only, so callers cannot change the stored data.
        // The array is empty if nothing was committed.
        return Arrays.copyOfRange(this.committedData, 0, this.dataLength);
    }

    public final byte[] getDataFrom(int offset) {
        // An offset outside 0..dataLength gives an empty array rather than an exception. An offset
        // equal to dataLength also gives an empty array.
        if(offset < 0 || offset > this.dataLength) {
            return new byte[0];
        }
        return Arrays.copyOfRange(this.committedData, offset, this.dataLength);
    }

    public final int getDataLength() {
        return this.dataLength;
    }

    public final int getCapacity() {
        return this.capacity;
    }

    public final UUID getUuid() {
        return this.characteristic.getUuid();
    }

    /**
     * Return BluetoothGattCharacteristic definition.
     * @return BluetoothGattCharacteristic definition
     */
    public final BluetoothGattCharacteristic getCharacteristic() {
        return this.characteristic;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Bluetooth Characteristic with UUID " + this.characteristic.getUuid() + " and " + this.capacity + " Bytes");
        return sb.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality uses only the characteristic UUID and the base UUID. Access, capacity and
        // stored data are ignored.
        if (!(obj instanceof KeyData)) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        KeyData btData = (KeyData)obj;

        if (!btData.uuid.equals(this.uuid)) {
            return false;
        }

        if (!btData.baseUuid.equals(this.baseUuid)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields as equals, counting a null UUID as 0.
        int result = 1;
        int hashCodeUuid = 0;
        int hashCodeBaseUuid = 0;
        if (this.uuid != null) {
            hashCodeUuid = this.uuid.hashCode();
        }
        if (this.baseUuid != null) {
            hashCodeBaseUuid = this.baseUuid.hashCode();
        }
        result = 181 * result + hashCodeUuid;
        result = 181 * result + hashCodeBaseUuid;
        return result;
    }
}

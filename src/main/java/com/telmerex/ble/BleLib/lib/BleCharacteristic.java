package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * This class is a wrapper for the BluetoothGattCharacteristic. It sets up and manages the
 * value storage of the BluetoothGattCharacteristic.
 * <p>
 * The pendingData is the data to be transmitted,
 * The committedData is the currently valid data.
 */
final class BleCharacteristic
{
    private static final BleLogger logger = BleLogger.getInstance();
    private BluetoothGattCharacteristic characteristic;
    /**
     * Reads come from committedData and writes go to pendingData; commit swaps the two buffers.
     */
    private byte[] committedData;
    private byte[] pendingData;
    private UUID uuid;
    private int capacity;
    private int dataLength;
    private int pendingLength;
    private BleGattTypes.Access access;
    private UUID baseUuid;

    /**
     * The constructor is given an uuid, a baseUuid and an access
     *
     * @param uuid     the UUID of the characteristic
     * @param baseUuid the base UUID of the wrapped GATT Server
     * @param access   the access regulations of the characteristic
     * @throws BleServiceException if there is no access condition set
     */
    public BleCharacteristic(UUID uuid, UUID baseUuid, BleGattTypes.Access access) throws BleServiceException
    {
        super();
        final String message = "Init Bluetooth Characteristic with UUID " + uuid + " and capacity of " + 250 + " bytes";
        BleCharacteristic.logger.log(BleLogger.LogLevel.LogLevelVerbose, "BluetoothCharacteristic", message);

        this.uuid = uuid;
        // Capacity is fixed at 250, and both buffers are allocated at that size.
        this.capacity = 250;
        this.access = access;
        this.baseUuid = baseUuid;
        this.committedData = new byte[250];
        this.pendingData = new byte[250];
        this.dataLength = 0;
        this.pendingLength = 0;

        // BleAccessNotSet is rejected before the switch, and any other unmapped value falls to the
        // default branch.
        if (this.access == BleGattTypes.Access.BleAccessNotSet)
        {
            throw new BleServiceException("Error during BluetoothCharacteristic init, set Access condition.");
        }

        int properties;
        int permissions;
        switch (this.access)
        {
            case BleAccessReadOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_READ;
                break;
            case BleAccessWriteOnly:
                properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permissions = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            case BleAccessReadWrite:
                properties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ;
                permissions = BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ;
                break;
            default:
                throw new BleServiceException("Error during BluetoothCharacteristic init");
        }

        // Any failure while creating the GATT characteristic is rethrown as a BleServiceException
        // carrying the cause.
        try
        {
            this.characteristic = new BluetoothGattCharacteristic(this.uuid, properties, permissions);
        }
        catch (final Exception e)
        {
            throw new BleServiceException("Error during BluetoothCharacteristic init", e);
        }
    }

    /**
     * Clears the pending data buffer.
     */
    public final void clearPending()
    {
        // Only the first pendingLength bytes are zeroed.
        Arrays.fill(this.pendingData, 0, this.pendingLength, (byte) 0x00);
        this.pendingLength = 0;
    }

    /**
     * This method is used for writing the characteristic.
     *
     * @param data   the data to write
     * @param offset the offset in the data to be written
     */
    public final void write(byte[] data, int offset)
    {
        // The offset must lie in 0..capacity and the data must fit after it. For example, 60 bytes
        // at offset 200 are rejected because only 50 bytes remain, while empty data at offset 250
        // is accepted. A rejected write is only logged, and no exception is thrown.
        if ((offset < 0) || (offset > this.capacity) || (data.length > (this.capacity - offset)))
        {
            final String message = "Write of " + data.length + " bytes at offset " + offset + " exceeds capacity of " + this.capacity + " bytes";
            BleCharacteristic.logger.log(BleLogger.LogLevel.LogLevelVerbose, "BluetoothCharacteristic", message);
            return;
        }
        // pendingLength grows to the farthest byte written and never shrinks. For example, 10
        // bytes at offset 0 followed by 4 bytes at offset 2 leave it at 10.
        this.pendingLength = Math.max(this.pendingLength, offset + data.length);
        System.arraycopy(data, 0, this.pendingData, offset, data.length);
    }

    /**
     * This method is used for reading data from the characteristics.
     *
     * @param offset the offset in the array
     * @return byte the data of the characteristic
     */
    public final byte[] getDataFrom(int offset)
    {
        byte[] data = new byte[0];
        // An offset equal to dataLength gives an empty array, and an offset out of range also
        // gives an empty array rather than an error.
        if ((offset < 0) || (offset > this.dataLength))
        {
            return data;
        }
        return Arrays.copyOfRange(this.committedData, offset, this.dataLength);
    }

    /**
     * This method is used by the central to write to given characteristic and immediately set the
     * data to be read.
     */
    public final void commit()
    {
        // dataLength must be taken before the swap. Swapping avoids copying, and the former
        // committed buffer becomes the pending one that clearPending zeroes.
        this.dataLength = this.pendingLength;
        final byte[] temp = this.committedData;
        this.committedData = this.pendingData;
        this.pendingData = temp;
        this.clearPending();
    }

    /**
     * This method is used to return the data of the characteristics.
     *
     * @return byte[] the data of the given characteristic
     */
    public final byte[] getData()
    {
        // Returns a copy, so callers cannot alter the committed buffer.
        return Arrays.copyOfRange(this.committedData, 0, this.dataLength);
    }

    /**
     * This method is used to return the length of the characteristic value.
     *
     * @return int the length of the value
     */
    public final int getDataLength()
    {
        return this.dataLength;
    }

    /**
     * @return int the capacity of the characteristic
     */
    public final int getCapacity()
    {
        return this.capacity;
    }

    @Override
    public final boolean equals(final Object other)
    {
        // Equality uses only uuid and baseUuid; access, capacity and data are ignored.
        boolean isEqual = false;

        if (other instanceof BleCharacteristic)
        {
            if (other == this)
            {
                isEqual = true;
            }
            else
            {
                final BleCharacteristic otherCharacteristic = (BleCharacteristic) other;
                if ((otherCharacteristic.uuid.equals(this.uuid)) && (otherCharacteristic.baseUuid.equals(this.baseUuid)))
                {
                    isEqual = true;
                }
            }
        }

        return isEqual;
    }

    /**
     * This method is used for getting the UUID of the characteristic.
     *
     * @return UUID the characteristic's UUID
     */
    public final UUID getUuid()
    {
        // Read from the wrapped characteristic, which was created with this.uuid.
        return this.characteristic.getUuid();
    }

    /**
     * @return BluetoothGattCharacteristic the characteristic that is wrapped.
     */
    public final BluetoothGattCharacteristic getCharacteristic()
    {
        return this.characteristic;
    }

    @Override
    public final int hashCode()
    {
        // Hashes the same two fields as equals, with null counted as 0: result = 181 * (181 +
        // uuidHash) + baseUuidHash.
        int result = 1;
        int uuidHash = (null != this.uuid)
            ? this.uuid.hashCode()
            : 0;
        int baseUuidHash = (null != this.baseUuid)
            ? this.baseUuid.hashCode()
            : 0;

        result = 181 * result + (uuidHash);
        result = 181 * result + (baseUuidHash);

        return result;
    }

    @Override
    public final String toString()
    {
        return "Bluetooth Characteristic with UUID " + this.characteristic.getUuid() + " and " + this.capacity + " Bytes";
    }
}

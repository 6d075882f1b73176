package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.UUID;

/**
 * This class is a simulation of {@link BluetoothAdapter} and is used for simulation purposes only.
 */
public final class BluetoothAdapterSimulator
{
    private final static BleLogger logger = BleLogger.getInstance();
    private boolean enabled;
    private boolean available;
    private int state;

    /**
     * Starts disabled in STATE_OFF with the LE capability available; enable and disable change
     * only the enabled flag, so state keeps its value.
     */
    BluetoothAdapterSimulator()
    {
        super();
        log("BluetoothAdapterSimulator init");
        this.enabled = false;
        this.state = BluetoothAdapter.STATE_OFF;
        this.available = true;
    }

    private static void log(final String message)
    {
        BluetoothAdapterSimulator.logger.log(BleLogger.LogLevel.LogLevelVerbose, "BluetoothAdapterSimulator", message);
    }

    /**
     * This method returns null.
     *
     * @return nothing
     * @see BluetoothAdapter#getBluetoothLeAdvertiser() for more details.
     */
    public final BluetoothLeAdvertiser getAdvertiser()
    {
        return ((this.getState() == BluetoothAdapter.STATE_ON) && (this.isLeSupported()))
            ? null
            : null;
    }

    /**
     * This method simulates the {@link BluetoothAdapter#startLeScan()} method without any UUIDs.
     *
     * @param callback the scan call back
     * @return true if the call was successful, false otherwise.
     * @see BluetoothAdapter#startLeScan(UUID[], LeScanCallback) for more details.
     */
    @Deprecated
    public final boolean startScan(final ScanCallback callback)
    {
        // Passes a null UUID array, so the result depends only on whether callback is null.
        return this.startScan(null, callback);
    }

    /**
     * This method simulates the {@link BluetoothAdapter#startLeScan(UUID[], LeScanCallback)} method.
     *
     * @param uuid     the service UUIDs to scan for.
     * @param callback the callback to report to.
     * @return true if the scan was successful, false otherwise.
     * @see BluetoothAdapter#startLeScan(UUID[], LeScanCallback) for more details.
     */
    @Deprecated
    public final boolean startScan(final UUID[] uuid, final ScanCallback callback)
    {
        boolean didStart = false;

        BluetoothAdapterSimulator.log("startLeScan()");

        // Only a null callback fails. The UUID array is never examined, and ScanCallback declares
        // no methods, so no results are ever delivered.
        if (callback == null)
        {
            BluetoothAdapterSimulator.log("startLeScan: null callback");
            didStart = false;
        }
        else
        {
            didStart = true;
        }

        return didStart;
    }

    /**
     * This method is a simulation of {@link BluetoothAdapter#stopLeScan(BluetoothAdapter.LeScanCallback)} and only prints
     * a message in the console but does nothing.
     *
     * @param callback the callback that is currently scanning.
     * @see BluetoothAdapter#stopLeScan(BluetoothAdapter.LeScanCallback) for more details.
     */
    @Deprecated
    public final void stopScan(final ScanCallback callback)
    {
        // Logging is the only effect, and a null callback is accepted.
        BluetoothAdapterSimulator.log("stopLeScan()");
    }

    /**
     * This method is used for simulation purposes.
     *
     * @return true if Bluetooth is enabled.
     * @see BluetoothAdapter#isEnabled() for more details.
     */
    public final boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * This method is used for simulation purposes.
     *
     * @return the current Bluetooth state.
     * @see BluetoothAdapter#getState() for more details.
     */
    public final int getState()
    {
        return this.state;
    }

    /**
     * This method is used for simulation purposes.
     *
     * @return true if Bluetooth is enabled, false otherwise.
     * @see BluetoothAdapter#enable() for more details.
     */
    public final boolean enable()
    {
        // Calling this again is harmless and only logs, so the result is always true.
        if (this.isEnabled())
        {
            BluetoothAdapterSimulator.log("enable(): BT is already enabled..!");
        }
        else
        {
            BluetoothAdapterSimulator.log("BluetoothAdapterSimulator is enabled");
            this.enabled = true;
        }

        return this.enabled;
    }

    /**
     * This method is used for simulation purposes.
     *
     * @return true if Bluetooth is enabled, false otherwise.
     * @see BluetoothAdapter#disable() for more details.
     */
    public final boolean disable()
    {
        // Always returns false, whatever the previous value was.
        this.enabled = false;
        BluetoothAdapterSimulator.log("BluetoothAdapterSimulator is disabled");
        return this.enabled;
    }

    /**
     * This method is used for simulation purposes.
     *
     * @return true if our device supports Bluetooth LE technology.
     * @see {@link BluetoothAdapter#isMultipleAdvertisementSupported}
     */
    public final boolean isLeSupported()
    {
        // The available flag is reported only while state is STATE_ON; in any other state the
        // answer is false.
        return (this.getState() == BluetoothAdapter.STATE_ON)
            ? this.available
            : false;
    }

    /**
     * This is a simulator replacement for {@link android.bluetooth.BluetoothAdapter.LeScanCallback}
     */
    public interface ScanCallback
    {
    }
}

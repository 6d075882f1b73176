/*
 * Routes adapter operations either to a BluetoothAdapterSimulator or to the system
 * BluetoothAdapter taken from the BluetoothManager. The choice comes from LibraryFeatures once,
 * when the class loads, and holds for every instance.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;

final public class BleAdapterWrapper {

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter adapter = null;
	private BluetoothAdapterSimulator compat = null;
	/**
	 * Static final, so switching the compat layer needs a process restart; the constructor then
	 * fills only compat or only adapter, and each method reads the same flag to pick the non-null
	 * one.
	 */
	private final static boolean useCompatLayer = LibraryFeatures.isCompatLayerEnabled(); 

	public BleAdapterWrapper(BluetoothManager bluetoothManager)
	{
		this.bluetoothManager = bluetoothManager;
		if (useCompatLayer)
		{
			compat = new BluetoothAdapterSimulator();
		}
		else
		{
			adapter = this.bluetoothManager.getAdapter();
		}
	}
	
	public final BluetoothLeAdvertiser getAdvertiser()
	{
		// The LE advertiser API needs Lollipop (API 21), so older devices get null here and false
		// from isAdvertisingSupported.
		return  useCompatLayer ? compat.getAdvertiser() :
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ?
						null : adapter.getBluetoothLeAdvertiser();
	}
	
	public final boolean startScan(BluetoothAdapter.LeScanCallback leScanCallback)
	{
		// The simulator gets null rather than the caller's callback, so scan results never reach
		// that callback in compat mode.
		return useCompatLayer ? compat.startScan(null) : adapter.startLeScan(leScanCallback);
	}
	
	public final void stopScan(BluetoothAdapter.LeScanCallback leScanCallback)
	{
		if (useCompatLayer)
		{
			compat.stopScan(null);
		}
		else 
		{
			adapter.stopLeScan(leScanCallback);
		}
	}
	
	
	public final boolean isAdvertisingSupported()
	{
		return useCompatLayer ? compat.isLeSupported() :
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ?
				false : adapter.isMultipleAdvertisementSupported();
	}
	
	public final int getAdapterState()
	{
		return useCompatLayer ? compat.getState() : adapter.getState();
	}
	
	public final boolean enable()
	{
		return useCompatLayer ? compat.enable() : adapter.enable();
	}
	
	public final boolean disable()
	{
		return useCompatLayer ? compat.disable() : adapter.disable();
	}
}

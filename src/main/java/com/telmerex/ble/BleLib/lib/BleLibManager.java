/*
 * Exposes BLE "projects" as GATT services. Each project number is encoded in the first group of a
 * service UUID, and the third group depends on the master or slave mode. The manager wraps a
 * BluetoothConnectivity and registers itself as its callback. It forwards state, service and data
 * events to one BleLibCallback as project numbers, which toShortId recovers from the service UUID.
 * A mode change is two steps: setMode records the request, and only a matching onModeChanged
 * switches currentMode and pushes a new base UUID. Add, remove, enable and disable hold the
 * instance lock; writeData and the callbacks run without it.
 */
package com.telmerex.ble.BleLib.lib;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

public final class BleLibManager implements BluetoothConnectivityCallback {
	
	final private static BleLogger logger = BleLogger.getInstance();
	final private static String LibraryVersion = "1.0.0.80";

	private String uuidFieldOne = "0001";
	private String masterUuidField = "1100";		// Activated Master
	private String slaveUuidField = "1000";		// Activated Slave
	/**
	 * Each buildProjectUuid call overwrites this with the master or slave group for currentMode.
	 */
	private String activeUuidField = slaveUuidField;
	private String uuidFieldFour = "8000";
	private String uuidLastGroup = "E83935499F35";
	
	/**
	 * The UUIDs of the write-only and the read-only characteristic in every project; writeData
	 * targets dataUuid.
	 */
	final private UUID serviceUuid;
	final private UUID dataUuid;
	
	/**
	 * Stays null until setCallback; any event that arrives before then is only logged.
	 */
	private BleLibCallback callback = null;
	final private BluetoothConnectivity bleManager;
	private BleLibTypes.BleLibState state;
	/**
	 * Remembers the last enabled or disabled report, so repeated advertising or scanning states
	 * produce one Enabled notification.
	 */
	private boolean bleEnabled = false;
	final private Context context;
	
	/**
	 * setMode sets requestedMode; currentMode follows only when onModeChanged reports that same mode.
	 */
	private BleLibTypes.BleLibMode requestedMode;
	private BleLibTypes.BleLibMode currentMode;
	/**
	 * The project-0 UUID under the last confirmed mode; it goes with every addService and
	 * updateServiceUuid.
	 */
	private UUID baseUuid;
	
	public BleLibManager(Context context) 
	{
		try
		{
			this.context = context;
			// The exception is thrown inside the try, so the generic catch below wraps it as the
			// cause of "Error during Ble Lib init".
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				throw new BleLibException("BLE not supported..API Level must be >= 18");
			}
			
			bleManager = new BluetoothConnectivity(context);

			bleManager.setCallback(this);
			// Default threshold, within the -100 to 0 range that setRssi enforces.
			bleManager.setRssiThreshold(-70);
			this.state = BleLibTypes.BleLibState.BleLibStateUnknown;
			log(bleManager.toString());
			serviceUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
			dataUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

			// Must come before buildProjectUuid, which rejects any mode other than master or
			// slave, including null.
			currentMode = BleLibTypes.BleLibMode.BleLibModeMaster;
			// Project 0 in master mode gives 00000000-0001-1100-8000-E83935499F35.
			baseUuid = buildProjectUuid(0);
		}
		catch(RuntimeException e)
		{
			// Runtime exceptions pass through unwrapped, and only checked ones are wrapped;
			// rethrowing in both branches keeps the final fields definitely assigned.
			throw e;
		}
		catch (Exception e)
		{
			throw sneakyThrow(new BleLibException("Error during Ble Lib init", e));
		}
	}
	
	/**
	 * Takes the first UUID group back as an int: 00000102-0001-1100-… gives 0x102 = 258, and
	 * FFFFFFFF-… gives -1 through the signed shift, so buildProjectUuid values round-trip.
	 */
	private static int toShortId(UUID uuid)
	{
		return (int)(uuid.getMostSignificantBits() >> 32);
	}
	
	/**
	 * Stores the state even when no callback is set.
	 */
	private void notifyState(BleLibTypes.BleLibState state)
	{
		this.state = state;
		if(this.callback !=null){
			callback.onStateChanged(this.state);
		}
	}
	private static void log(String message)
	{
		logger.log(BleLogger.LogLevel.LogLevelVerbose, "BleLib", message);
	}
	/**
	 * Builds "NNNNNNNN-0001-MMMM-8000-E83935499F35": NNNNNNNN is the big-endian hex of the project
	 * number, and MMMM is 1100 for master or 1000 for slave. Example: 258 in slave mode gives
	 * 00000102-0001-1000-8000-E83935499F35, and -1 gives FFFFFFFF as the first group.
	 */
	private UUID buildProjectUuid(int projectNumber)
	{
		// create 4 byte value
		byte bytes[] = new byte[4];
		bytes[0] = (byte) (projectNumber >> 24);
		bytes[1] = (byte) (projectNumber >> 16);
		bytes[2] = (byte) (projectNumber >> 8);
		bytes[3] = (byte) (projectNumber);
		
		try{
			// convert to hex string
			@SuppressWarnings("resource")
			Formatter formatter = new Formatter();
			// Each byte prints as two digits, so project number 1 gives 00000001.
			formatter.format("%02X%02X%02X%02X", bytes[0],bytes[1],bytes[2],bytes[3]);
			
			// the third UUID group encodes the current mode
			if(this.currentMode == BleLibTypes.BleLibMode.BleLibModeMaster){
				activeUuidField = masterUuidField;
			}else if(this.currentMode == BleLibTypes.BleLibMode.BleLibModeSlave){
				activeUuidField = slaveUuidField;
			}else{
				// Reached only when currentMode is null, since BleLibMode has only the two values
				// checked above.
				throw new BleLibException("Wrong Mode");
			}
			
			// build uuid string with the value at the front
			String uuidString = formatter.toString()+"-"+uuidFieldOne+"-"+activeUuidField+"-"+uuidFieldFour+"-"+uuidLastGroup;
			return UUID.fromString(uuidString);
		}
		catch (Exception e)
		{
			// Any failure, including "Wrong Mode", is wrapped and thrown unchecked, so callers
			// that declare nothing can still get a BleLibException.
			throw sneakyThrow(new BleLibException(e));
		}
	}
	
	/*
	 * rssi must be <= 0 and >= -100 (100dbm)
	 */
	public final void setRssi(int rssi)  throws BleLibException
	{
		// Accepts -100 through 0 inclusive; for example, 1 and -101 are rejected before bleManager
		// is touched.
		if(rssi > 0 || rssi < -100){ 
			throw new BleLibException("RSSI value out of range");
		}
		else
		{
			bleManager.setRssiThreshold(rssi);
		}
	}
	
	/**
	 * Only records the request; currentMode and the UUIDs change once onModeChanged reports this
	 * mode.
	 */
	public final void setMode(BleLibTypes.BleLibMode mode)throws BleLibException
	{
		// Recorded before the call, so even if bleManager.setMode throws, a later onModeChanged
		// for this mode is still accepted.
		requestedMode = mode;
		BleLibManager.log("Reset BLE lib");
		try
		{
			bleManager.setMode(requestedMode);
		}
		catch (Exception e)
		{
			throw new BleLibException("Error during Ble Lib init", e);
		}
	}
	
	/*
	 * Applies the given power level and refreshes the advertising
	 */
	public final boolean setPowerLevel(BleLibTypes.PowerLevel powerLevel) 
	{
		// Either both calls finish and this becomes true, or an exception escapes; false is never
		// returned.
		boolean result = false;
		try
		{
			bleManager.setPowerLevel(powerLevel);
			bleManager.refreshAdvertising();
			result = true;
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw sneakyThrow(new BleLibException(e));
		}
		return result;
	}
	
	public final String getVersion()
	{
		return LibraryVersion;
	}
	
	public final boolean setCallback(BleLibCallback callback) throws BleLibException
	{
		// A null callback is refused, and a non-null one replaces any earlier callback.
		if(callback == null)
		{
			throw new BleLibException("Caller object is not valid");
		}
		this.callback = callback;
		return true;
	}
	
	@Override
	public final boolean onReadRequest(BleGattService service,
									   BleCharacteristic characteristic, UUID device, int offset) 
	{
		log("bluetoothConnectivityDidReceiveReadRequest");
		boolean ok = false;
		if(this.callback != null)
		{
			ok = this.callback.onReadRequest(toShortId(service.getUuid()), device);
		}
		return ok;
	}
	
	@Override
	public final void onReadComplete(BleGattService service,
									 BleCharacteristic characteristic, UUID device, int offset) 
	{
		log("bluetoothConnectivityDidSendData");
		if(this.callback != null)
		{
			// The data reported as sent is read from the characteristic after the read completes.
			this.callback.onDataSent(toShortId(service.getUuid()), characteristic.getData(), device);
		}
	}
			
	@Override
	public final void onWriteComplete(BleGattService service,
									 BleCharacteristic characteristic, UUID device, int offset) 
	{
		// data received, sent notification to app
		log("bluetoothConnectivityReceiveData");
		if(this.callback != null)
		{
			this.callback.onDataReceived(toShortId(service.getUuid()), characteristic.getData(), device);
		}
	}
	
	@Override
	public final void onModeChanged(BleLibTypes.BleLibMode mode)
	{
		// Reports for any mode other than the requested one are ignored, as are any before setMode
		// while requestedMode is still null.
		if (mode == requestedMode)
		{
			currentMode = mode;
			log("bluetoothConnectivityDidChangeMode");
			try
			{
				// buildProjectUuid throws BleLibException without declaring it
				if (false)
				{
					throw (BleLibException) null;
				}
				// Rebuilds the base UUID with the new mode group; for example, the switch to slave
				// gives 00000000-0001-1000-8000-E83935499F35.
				baseUuid = buildProjectUuid(0);
			}
			catch (BleLibException e)
			{
				// On failure, baseUuid keeps its old value, and the update below still sends that
				// value.
				bleManager.setMode(currentMode);
			}
			bleManager.updateServiceUuid(baseUuid);
		}
	}
	
	@Override
	public final void onServiceAdded(BleGattService service)
	{
		log("bluetoothConnectivityDidEnableService");
		if(this.callback != null)
		{
			this.callback.onServiceEnabled(toShortId(service.getUuid()));
		}
	}
	
	@Override
	public final void onServiceRemoved(BleGattService service)
	{
		log("bluetoothConnectivityDidDisableService");
		if(this.callback != null)
		{
			this.callback.onServiceDisabled(toShortId(service.getUuid()));
		}
	}
	
	@Override
	public final void onBleStatus(BleGattTypes.BleState bleState) {
		log("bluetoothConnectivityDidChangeState "+bleState);
		// Example: Advertising, then Scanning, then Disabled gives one Enabled and then one
		// Disabled. A Disabled that arrives before any Enabled is not reported, because bleEnabled
		// starts false.
		switch(bleState)
		{
		case BleStateInitDone:
			notifyState(BleLibTypes.BleLibState.BleLibStateInitDone);
			break;
		case BleStateDisabled:
			if (bleEnabled)
			{
				notifyState(BleLibTypes.BleLibState.BleLibStateDisabled);
				bleEnabled = false;
			}
			break;
		case BleStateScanning:
		case BleStateAdvertising:
			if (!bleEnabled)
			{
				notifyState(BleLibTypes.BleLibState.BleLibStateEnabled);
				bleEnabled = true;
			}
			break;
		case BleStateConnected:
			notifyState(BleLibTypes.BleLibState.BleLibStateConnected);
			break;
		case BleStateDisconnected:
			notifyState(BleLibTypes.BleLibState.BleLibStateDisconnected);
			break;
		case BleStateErrorNotActivated:
			notifyState(BleLibTypes.BleLibState.BleLibStateErrorNotActivated);
			break;
		case BleStateErrorNotSupported:
			notifyState(BleLibTypes.BleLibState.BleLibStateErrorNotSupported);
			break;
		case BleStateErrorGattServerNotFound:
			// No library state exists for a missing GATT server, so it is reported as a general
			// error.
			notifyState(BleLibTypes.BleLibState.BleLibStateErrorGeneral);
			break;
		case BleStateErrorGeneral:
			notifyState(BleLibTypes.BleLibState.BleLibStateErrorGeneral);
			break;
			// ignore states
		case BleStateReset:
			break;
		case BleStateInit:
			break;
		case BleStateBleAdapterReady:
			break;
		case BleStateIdle:
			break;
		case BleStateConnecting:
			break;
		case BleStateDisconnecting:
			break;
		default:
			break;
		}
	}
	
	
	public final boolean addProject( int projectNumber ) throws BleLibException
	{
		synchronized (this)
		{
			log("Add Project with Number "+projectNumber);
			try {
				// The UUID depends on currentMode at this moment, so a project added in one mode
				// has a different UUID after a mode change and is not found by remove, enable or
				// disable.
				UUID projectUuid = buildProjectUuid(projectNumber);
				// build writable characteristic
				BleCharacteristic writeChar = 
						new BleCharacteristic (serviceUuid, projectUuid, BleGattTypes.Access.BleAccessWriteOnly);

				// build readable characteristic
				BleCharacteristic readChar = 
						new BleCharacteristic (dataUuid, projectUuid, BleGattTypes.Access.BleAccessReadOnly);
			
				log("-> Service UUID: "+ projectUuid );
		
				List <BleCharacteristic> characteristics = new ArrayList <BleCharacteristic> (2);
			
				characteristics.add(writeChar);
				characteristics.add(readChar);
				// baseUuid reflects the mode last confirmed by onModeChanged.
				bleManager.addService(projectUuid, (ArrayList) characteristics, baseUuid);
			}
			catch (ServiceExistsException e) {
				throw new ProjectAlreadyExistsException("Project already exists", e);
			}
			catch (BleServiceException e) {
				throw new BleLibException("Failed to add Project", e);
			}
			return true;
		}
	}
	
	public final boolean removeProject( int projectNumber ) throws ProjectWrongStateException, ProjectNotFoundException
	{
		synchronized (this)
		{
			try {
				// build UUID
				UUID projectUuid = buildProjectUuid(projectNumber);
				// Passes on bleManager's result; the service-layer missing and state exceptions
				// are translated into the public ones below.
				return bleManager.removeService(projectUuid);
			}
			catch (ProjectMissingException e) {
				throw new ProjectNotFoundException("Project not found", e);
			}
			catch (ProjectStateException e) {
				throw new ProjectWrongStateException("Project has wrong state",e);
			}
		}
	}
	
	
	public final boolean enableProject( int projectNumber ) throws ProjectWrongStateException, ProjectNotFoundException
	{
		synchronized (this)
		{
			log("Enable Project with Number "+projectNumber);
			
			// build UUID
			UUID projectUuid = buildProjectUuid(projectNumber);
			log("-> Service UUID"+ projectUuid );
			log("-> Bluetooth Connectivity:"+ bleManager );
			
			try {
				return bleManager.enableService(projectUuid);
			} catch (ProjectMissingException e) {
				throw new ProjectNotFoundException("Project not found", e);
			} catch (ProjectStateException e) {
				throw new ProjectWrongStateException("Project has wrong state",e);
			}
		}
	}
	
	/**
	 * A synchronized method locks this, like the synchronized(this) blocks in the other three
	 * project methods, so all four are serialized.
	 */
	public synchronized final boolean disableProject( int projectNumber ) throws ProjectWrongStateException, ProjectNotFoundException
	{
		// build UUID
		try {
			UUID projectUuid = buildProjectUuid(projectNumber);
			return bleManager.disableService(projectUuid);
		}
		catch (ProjectMissingException e) {
			throw new ProjectNotFoundException("Project not found", e);
		} catch (ProjectStateException e) {
			throw new ProjectWrongStateException("Project has wrong state",e);
		}
	}
	
	public final boolean writeData( int projectNumber, byte[] data, int offset ) throws BleLibException
	{
		// build UUID
		UUID projectUuid = buildProjectUuid(projectNumber);
		try {
			return bleManager.writeCharacteristic(projectUuid, dataUuid, data, offset);	
		}
		catch (Exception e) {
			// Every exception from the write, runtime ones included, is wrapped with this message.
			throw new BleLibException("Failed to set Data",e);
		}
	}
	
	public final boolean isBleSupported()
	{
		return true;
	}
	
	public final boolean isEnabled() 
	{
		boolean result = false;
		try 
		{
			result = bleManager.isBleSupported();
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw sneakyThrow(new BleLibException(e));
		}
		return result;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the checked exception escapes without a throws
		// clause. The RuntimeException return type lets callers write "throw sneakyThrow(...)" to
		// satisfy flow analysis.
		throw (T) thrown;
	}
		
}

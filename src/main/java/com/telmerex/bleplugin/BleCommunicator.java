/*
 * Bridges the BLE library to the plugin: as the library's callback it turns each incoming command
 * into a response through CommandProcessor, writes it back, logs both sides, and forwards service
 * and Bluetooth state changes to the SDK listener. startBleLib must run first, since it creates
 * both the library manager and the codec that the other methods use. A disable or remove asked for
 * while a connection is not idle is only recorded as a per-connection state in a SparseArray, and
 * onDataSent carries it out later. awaitingResponse is raised when a response is written and
 * cleared when the library reports it sent, and onReadRequest reports it.
 */
package com.telmerex.bleplugin;

import android.os.Handler;
import android.util.SparseArray;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.BleLib.lib.BleLibCallback;
import com.telmerex.ble.BleLib.lib.BleLibException;
import com.telmerex.ble.BleLib.lib.BleLibManager;
import com.telmerex.ble.BleLib.lib.BleLibTypes;
import com.telmerex.ble.BleLib.lib.ProjectAlreadyExistsException;
import com.telmerex.ble.BleLib.lib.ProjectNotFoundException;
import com.telmerex.ble.BleLib.lib.ProjectWrongStateException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class BleCommunicator implements BleLibCallback {
	
	private static final String kLogTag = "ACME-BLE-Plugin";
	
	/**
	 * Published with double-checked locking in getInstance; volatile makes the fully built
	 * instance visible to other threads.
	 */
	private static volatile BleCommunicator instance = null;
	
	private BleLibManager bleLib;
	private CommandProcessor codec;
	/**
	 * Overwritten by onDataReceived and by enableProject through setConnectionId.
	 */
	private int connectionId;
	/**
	 * True from writing a response until onDataSent clears it; onReadRequest returns it.
	 */
	private boolean awaitingResponse = false;
	private SessionCache pluginBuffer;
	/**
	 * Handler and pollRunnable are package-visible because PollTask reassigns and reposts them on
	 * every tick.
	 */
	Handler handler;
	Runnable pollRunnable;
	
	public enum ConnectionState {
		ConnectionStateUnknown,
		ConnectionStateDone,
		ConnectionStateWaitForRemoving,
		ConnectionStateWaitForDisable
	};
	
	/**
	 * Keyed by connection id, which removeProject and disableProject take to be the project
	 * number; absent keys read as ConnectionStateUnknown.
	 */
	private SparseArray _connectionStates;
	
	private int messageCount;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the first getInstance call must come
	 * from a thread that has one; PollTask then reposts itself every second.
	 */
	private BleCommunicator() {
		this.pollRunnable = new PollTask(this);
		this.pluginBuffer = new SessionCache();
		this._connectionStates = new SparseArray();
		handler = new Handler();
		handler.postDelayed(this.pollRunnable, 1000L);
	}
	
	public static BleCommunicator getInstance() {
		if (instance == null) {
			synchronized (BleCommunicator.class) {
				if (instance == null) {
					instance = new BleCommunicator();
				}
			}
		}
		return instance;
	}

	@Override
	public void onServiceEnabled(int connectionId) {
		byte[] info = {PluginTypes.PluginProjectState.pluginProjectStateEnabled};
		SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeProjectState, info);
	}

	@Override
	public void onDataReceived(int connectionId, byte[] data, UUID deviceAddress) {
		// The field keeps the last id seen, but the write below uses the parameter.
		this.connectionId = connectionId;
		String commandName = "IDC_UNKNOWN";
	    // The command name comes from the second byte and is only used for the log; data of one
	    // byte or less keeps IDC_UNKNOWN. The negative cases are signed byte values, e.g. -16 is
	    // 0xF0.
	    if (data.length > 1) {
			switch (data[1]) {
				case 0x00: {
					commandName = "IDC_GET_STATE";
					break;
				}
	    		case 0x01: {
	    			commandName = "IDC_EXCHANGE_INFOS";
	    			break;
	    		}
	    		case 0x02: {
		    		commandName = "IDC_SELECT_FILE";
	    			break;
	    		}
	    		case 0x03: {
		    		commandName = "IDC_READ";
	    			break;
	    		}
	    		case 0x04: {
		    		commandName = "IDC_WRITE";
	    			break;
	    		}
	    		case 0x05: {
	    			commandName = "IDC_MESSAGE";
	    			break;
	    		}
	    		case -16: {
	    			commandName = "IDC_AUTH_A";
	    			break;
	    		}
	    		case -15: {
	    			commandName = "IDC_AUTH_B";
	    			break;
	    		}
	    		default: {
	    			commandName = "IDC_UNKNOWN";
	    		}
			}
	    }
	    // Counts every received message, including ones that get no response, to number the log
	    // entries.
	    messageCount = messageCount + 1;
	    
	    // codec exists only after startBleLib; a null response means nothing is written back, but
	    // both sides are still logged below.
	    byte[] response = codec.processCommand(data);
	    
	    if (response != null) {
	    	try {       
	    		// Set before writeData so a read request arriving during the write already sees a
	    		// response pending; it stays true if writeData throws.
	    		awaitingResponse = true;
	    		bleLib.writeData(connectionId, response, 0);
	    	}
	    	catch (BleLibException bleLibException) {
	    		LogManager.getInstance().writeToLog("Error in setData(): " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
	    		// Library failures reach the caller as SeConnectionException instead of
	    		// BleLibException.
	    		throw new SeConnectionException(bleLibException);
	    	}
	    }
	    else {
	    }
	    
	    DateFormat dateFormat = DateFormat.getDateTimeInstance();
	    Calendar cal = Calendar.getInstance();
	    String formattedDate = dateFormat.format(cal.getTime());
	    
		LogManager.getInstance().writeToLog("--------------", kLogTag);
		LogManager.getInstance().writeToLog(messageCount + ". " + formattedDate, kLogTag);
		
		LogManager.getInstance().writeToLog(commandName, kLogTag);
		
		// UUID.toString() is always 36 characters, so this logs its last 8 hex digits.
		LogManager.getInstance().writeToLog("Reader ID: " + deviceAddress.toString().substring(28, deviceAddress.toString().length()), kLogTag);
		
		LogManager.getInstance().writeToLog("Incoming data:\n" + LogManager.dataToByteString(data), kLogTag);
		LogManager.getInstance().writeToLog("Outgoing data:\n" + LogManager.dataToByteString(response), kLogTag);
		LogManager.getInstance().writeToLog("--------------", kLogTag);
	}
	
	/**
	 * Any failure, including a call before startBleLib has created bleLib, is logged and rethrown
	 * as BleException.
	 */
	public void setTxPower(BleLibTypes.PowerLevel level) {
		try {
			bleLib.setPowerLevel(level);
		}
		catch (Exception bleLibException) {
			LogManager.getInstance().writeToLog("setTxPower failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new BleException(bleLibException);
		}
	}
	
	@Override
	public void onStateChanged(BleLibTypes.BleLibState state) {
		// Stays empty for any state that no case matches, so the log line then ends with no state
		// text.
		String debugState = "";
		// Unmatched states (including general errors) are reported as event 8
		byte event = PluginTypes.PluginBLEState.PluginBLEStateErrorGeneral;
		switch (state) {
			case BleLibStateUnknown: {
				debugState = "UNKNOWN";
				event = PluginTypes.PluginBLEState.PluginBLEStateUnknown;
				break;
			}
			case BleLibStateInitDone: {
				debugState = "INIT DONE";
				event = PluginTypes.PluginBLEState.PluginBLEStateInitDone;
				break;
			}
			case BleLibStateDisabled: {
				debugState = "DISABLED";
				event = PluginTypes.PluginBLEState.PluginBLEStateDisabled;
				break;
			}
			case BleLibStateEnabled: {
				debugState = "ENABLED";
				event = PluginTypes.PluginBLEState.PluginBLEStateEnabled;
				break;
			}
			case BleLibStateConnected: {
				debugState = "CONNECTED";
				event = PluginTypes.PluginBLEState.PluginBLEStateConnected;
				break;
			}
			case BleLibStateDisconnected: {
				debugState = "DISCONNECTED";
				event = PluginTypes.PluginBLEState.PluginBLEStateDisconnected;
				break;
			}
			case BleLibStateErrorNotActivated: {
				debugState = "ERROR NOT ACTIVATED";
				event = PluginTypes.PluginBLEState.PluginBLEStateErrorNotActivated;
				break;
			}
			case BleLibStateErrorNotSupported: {
				debugState = "ERROR NOT SUPPORTED";
				event = PluginTypes.PluginBLEState.PluginBLEStateErrorNotSupported;
				break;
			}
			// Sets only the log text; event keeps the general-error default set above.
			case BleLibStateErrorGeneral: {
				debugState = "ERROR GENERAL";
			}
		}
		
		
		LogManager.getInstance().writeToLog("Update state, new state: " + debugState, kLogTag);
		// Without a registered listener the change is only logged.
		if (SettingsManager.getInstance().getSdkListener() != null) {
			byte[] message = {event};
			SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeBluetoothState, message);
		}
	}
	
	/**
	 * Replaces any earlier state held for this id.
	 */
	public void setConnectionState(ConnectionState connectionState, int connectionId) {
		this._connectionStates.put(connectionId, connectionState);
	}

	@Override
	public boolean onReadRequest(int connectionId, UUID deviceAddress) {
		if (awaitingResponse) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds the codec over the shared SessionCache, then the library manager in slave mode with
	 * the settings' minimum RSSI; a BleLibException here becomes SeConnectionException before
	 * anything else runs.
	 */
	public void startBleLib() {
		codec = new CommandProcessor(pluginBuffer);
		try {
			bleLib = new BleLibManager(SettingsManager.getInstance().getContext());
			bleLib.setCallback(this);
			bleLib.setMode(BleLibTypes.BleLibMode.BleLibModeSlave);
			bleLib.setRssi(SettingsManager.MIN_RSSI_VALUE);
		}
		catch (BleLibException bleLibException) {
			LogManager.getInstance().writeToLog("Error when creating BleLib: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new SeConnectionException(bleLibException);
		}
		
		// The library's support check only chooses the wording of the version log line.
		if (bleLib.isBleSupported()) {
			LogManager.getInstance().writeToLog("Ble Lib Version: " + bleLib.getVersion() + " with Logging", kLogTag);
		}
		else {
			LogManager.getInstance().writeToLog("Ble Lib Version: " + bleLib.getVersion() + " without Logging" , kLogTag);
		}
		
		// Registers a project for every stored key file that has an alias entry, using its hex
		// file id as the project number; KeyFileStorage's folder must already have been set by
		// createStorageFolder.
		KeyFileStorage bleLibKeyFileStorage = new KeyFileStorage();
		ArrayList fileEntries = bleLibKeyFileStorage.listEntries();
		
		int i;
		try {
			for (i = 0; i < fileEntries.size(); i++) {
				addProject(ByteUtils.hexToInt(((FileEntry) fileEntries.get(i)).getFileId()));
				// In all-files mode activate(null, 0) runs once per entry; in any other mode
				// registering is all that happens.
				if ((SettingsManager.getInstance().getBLECommunicationMode() != SettingsManager.BleCommunicationMode.BLECommunicationModeAllFiles)) {
								
				}
				else {
					ActiveFileManager.getInstance().activate(null, 0);
				}
			}
		}
		catch (Exception bleLibKeyFileStorageException) {
			// Any failure while registering stops the loop and becomes SeConnectionException;
			// projects added before it stay added.
			throw new SeConnectionException(bleLibKeyFileStorageException);
		}
	}
	
	@Override
	public void onServiceDisabled (int connectionId) {
		byte[] info = {PluginTypes.PluginProjectState.PluginProjectStateDisabled};
		SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeProjectState, info);
	}
	
	@Override
	public void onDataSent(int connectionId, byte[] data, UUID deviceAddress) {
		// Cleared first so onReadRequest stops reporting a pending response even if the deferred
		// call fails.
		awaitingResponse = false;
		ConnectionState state = getConnectionState(connectionId);
		// Done before the deferred call, so that it finds the connection idle and carries out the
		// disable/remove; it stays Done even if the call throws.
		setConnectionState(ConnectionState.ConnectionStateDone, connectionId);
		try {
			// Carry out a disable/remove that was deferred while the transfer was pending
			if (state == ConnectionState.ConnectionStateWaitForDisable) {
				LogManager.getInstance().writeToLog("Late Disabling", kLogTag);
				disableProject(connectionId);
			}
			else if (state == ConnectionState.ConnectionStateWaitForRemoving) {
				LogManager.getInstance().writeToLog("Late Removing", kLogTag);
				removeProject(connectionId);
			}
		}
		catch(Exception e) {
			LogManager.getInstance().writeToLog("Error in bleLibDidSendData(): " + e.getLocalizedMessage() + e.getCause(), kLogTag);
		}
	}
	
	public CommandProcessor getCodec() {
		return codec;
	}
	
	/**
	 * Only Unknown, which includes ids never set, and Done are idle; both WaitFor states count as
	 * busy.
	 */
	public boolean isConnectionIdle(int connectionId) {
		boolean isIdle = false; 
		
		ConnectionState connectionState = getConnectionState(connectionId);
		
		switch (connectionState) {
			case ConnectionStateUnknown:
			case ConnectionStateDone:
				isIdle = true;
		}
		
		return isIdle;
	}
	
	/**
	 * A missing entry reads as Unknown, which isConnectionIdle treats as idle.
	 */
	public ConnectionState getConnectionState(int connectionId) {
		ConnectionState state = (ConnectionState) _connectionStates.get(connectionId);
		if (state == null) {
			return ConnectionState.ConnectionStateUnknown;
		}
		return state;
	}
	
	/**
	 * Reports bleLib.isEnabled(). Any exception, including one raised before startBleLib has
	 * created bleLib, becomes a BleException.
	 */
	public boolean isBleSupported() {
		try {
			return bleLib.isEnabled();
		}
		catch (Exception bleLibException) {
			LogManager.getInstance().writeToLog("BLE support check failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new BleException(bleLibException);
		}
	}
	
	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}
		
	/**
	 * Synchronized like the other project calls so they don't interleave on bleLib; an existing
	 * project is ignored, so registering a number again does not throw.
	 */
	public synchronized void addProject(int projectNumber) {
		try {
			bleLib.addProject(projectNumber);
		}
		catch (ProjectAlreadyExistsException ignored) {
			
		}
		catch (BleLibException bleLibException) {
			LogManager.getInstance().writeToLog("addProjectWithNumber failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new SeConnectionException(bleLibException);
		}
	}
	
	/**
	 * While the connection holds a WaitFor state the removal is only recorded, replacing a pending
	 * disable, and onDataSent carries it out; otherwise it is removed now with wrong-state and
	 * not-found errors ignored.
	 */
	public synchronized void removeProject(int projectNumber) {
		if (isConnectionIdle(projectNumber) == false) {
			setConnectionState(ConnectionState.ConnectionStateWaitForRemoving, projectNumber);
		}
		else {
			try {
				bleLib.removeProject(projectNumber);
			}
			catch (ProjectWrongStateException ignored) {
			
			}
			catch (ProjectNotFoundException ignored) {
			
			}
			catch (BleLibException bleLibException) {
				LogManager.getInstance().writeToLog("removeProjectWithNumber failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
				throw new SeConnectionException(bleLibException);
			}
		}
	}
	
	/**
	 * Records the project number as the current connection id before enabling; an enable in the
	 * wrong state is ignored.
	 */
	public synchronized void enableProject(int projectNumber) {
		setConnectionId(projectNumber);
		try {
			bleLib.enableProject(projectNumber);
		}
		catch (ProjectWrongStateException ignored) {
			
		}
		catch (BleLibException bleLibException) {
			LogManager.getInstance().writeToLog("enableProjectWithNumber failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new SeConnectionException(bleLibException);
		}
	}
	
	/**
	 * Mirrors removeProject: a busy connection gets WaitForDisable, replacing a pending removal,
	 * while an idle one is disabled now with wrong-state and not-found errors ignored.
	 */
	public synchronized void disableProject(int projectNumber) {
		if (isConnectionIdle(projectNumber) == false) {
			setConnectionState(ConnectionState.ConnectionStateWaitForDisable, projectNumber);
		}
		else {
			try {
				bleLib.disableProject(projectNumber);
			}
			catch (ProjectWrongStateException ignored) {
			
			}
			catch (ProjectNotFoundException ignored) {
			
			}
			catch (BleLibException bleLibException) {
				LogManager.getInstance().writeToLog("disableProjectWithNumber failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
				throw new SeConnectionException(bleLibException);
			}
		}
	}
	
	/**
	 * Like setTxPower, any failure, including a call before startBleLib, is logged and rethrown as
	 * BleException.
	 */
	public void setMinRssi(int rssi) {
		try {
			bleLib.setRssi(rssi);
		}
		catch (Exception bleLibException) {
			LogManager.getInstance().writeToLog("setMinRSSI failed: " + bleLibException.getLocalizedMessage() + ": " + bleLibException.getCause(), kLogTag);
			throw new BleException(bleLibException);
		}
	}	
}

/*
 * Runs one Bluetooth LE role around an Android GATT server. It keeps a table of services and opens
 * the server once the adapter is on. In slave mode it advertises the base UUIDs of enabled
 * services; in master mode it scans for them and connects to a matching device. Adapter state
 * checks go through checkAdapter into setState, which reacts to each state and reports it to the
 * external callback. Start, stop and connect steps are posted to Handlers as task objects. Those
 * tasks and AdvertiseResultCallback read and write this class's package-visible fields, so those
 * fields are shared state.
 */
package com.telmerex.ble.BleLib.lib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

@TargetApi(21)
final class BluetoothConnectivity implements BluetoothAdapter.LeScanCallback {

    private static final BleLogger logger = BleLogger.getInstance();
    private BluetoothManager bluetoothManager = null;

    /**
     * Both are created in the constructor with the no-argument Handler constructor, so they run
     * posted tasks on the constructing thread's looper. advertiseHandler also carries the scan
     * start and stop tasks.
     */
    Handler advertiseHandler;
    Handler connectHandler;

    /**
     * Also written by StartScanTask, StopScanTask and AdvertiseResultCallback. advertiseStarting
     * stays true from the moment a start is posted until the result callback or stopAdvertising
     * clears it.
     */
    boolean scanning;
    boolean advertising;
    boolean advertiseStarting;

    /**
     * After construction only checkAdapter replaces mode, and only with a pending slave role whose
     * checks and advertiser setup succeeded.
     */
    BleLibTypes.BleLibMode mode;       //call -> setMode
    private BleLibTypes.PowerLevel powerLevel;
    AdvertiseSettings advertiseSettings;
    AdvertiseCallback advertiseCallback;
    BluetoothLeAdvertiser advertiser;
    /**
     * Role requested through setMode; checkAdapter compares it with mode.
     */
    private BleLibTypes.BleLibMode pendingMode;

    //External Callback Interface
    BluetoothConnectivityCallback callback; //call -> setCallback

    //Context
    private Context context;

    // The BluetoothGattServer hosting services advertised by this application.
    BluetoothGattServer gattServer = null;
    /**
     * Both receive this instance; the receiver is registered for adapter state broadcasts in the
     * constructor.
     */
    private final BluetoothGattServerCallback gattServerCallback = new BleServerCallback(this);
    private BroadcastReceiver stateReceiver = new AdapterStateReceiver(this);

    //Services handled by the application
    private ArrayList services; //call -> addService()

    /**
     * Rebuilt by each startActiveMode and matched against scan results in onLeScan.
     */
    private ArrayList enabledUuids = null;

    /**
     * reset() returns these transfer flags to false and zero.
     */
    boolean readInProgress = false;
    boolean readAllowed = false;

    boolean ready = false;
    boolean longWrite = false;
    int readStartOffset = 0;
    /**
     * Scan matches with an RSSI below this are skipped. With the default -70, a device at -75 is
     * ignored and one at -60 is accepted.
     */
    private int rssiThreshold = -70;

    /**
     * Current configuration
     */
    BleGattTypes.BleState state;
    /**
     * Created once and then cleared or refilled, never replaced.
     */
    BleDevice connectedDevice = null;
    /**
     * lastService and lastCharacteristic, and cachedCharacteristic, let getService and the
     * characteristic getters skip a linear search when the same UUID is asked for again.
     */
    BleGattService lastService = null;
    BleCharacteristic lastCharacteristic = null;
    BleCharacteristic cachedCharacteristic = null;
    /**
     * Static, so shared by every instance. The constructor sets it to true, and setState then
     * power-cycles the adapter when the GATT server cannot be opened.
     */
    private static boolean autoResetEnabled;

    private AdvertisingUuidParser advertisementParser;

    /**
     * Main Constructor
     *
     * @param context
     */
    public BluetoothConnectivity(Context context) throws BleServiceException {
        this.context = context;
        log("Bluetooth Connectivity Init");

        log("Bluetooth force init is enabled.");
        // Any exception during setup, including the BleServiceException thrown for a missing
        // BluetoothManager, is caught below and rethrown wrapped as a general connectivity error.
        try {
            state = BleGattTypes.BleState.BleStateInit;

            // Check for BLE hardware availability.
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                // No bluetooth is present. Communication is not possible.
                throw new BleServiceException("No Bluetooth support found");
            }

            adapterWrapper = new BleAdapterWrapper(bluetoothManager);
            if (adapterWrapper == null) {
                // No bluetooth is present. Communication is not possible.
                throw new BleServiceException("No Bluetooth support found");
            }

            IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registering here lets adapter on and off broadcasts reach this instance from
            // construction on.
            this.context.registerReceiver(stateReceiver, stateFilter);

            advertiseHandler = new Handler();
            connectHandler = new Handler();

            autoResetEnabled = true;

            // Starts as master at high power; slave needs setMode and a successful adapter check.
            mode = BleLibTypes.BleLibMode.BleLibModeMaster;
            powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelHigh;

            gattServer = null;
            // 50 is only the initial capacity; the list grows as services are added.
            services = new ArrayList(50);
            advertising = false;
            scanning = false;

            connectedDevice = new BleDevice();

            advertisementParser = new AdvertisingUuidParser();
            log("Bluetooth Connectivity Init Done");
        } catch (Exception e) {
            throw new BleServiceException("General Bluetooth Connectivity Error", e);
        }
    }

    private synchronized void log(BleLogger.LogLevel logLevel, String message) {
        logger.log(logLevel, "BluetoothConnectivity", message);
    }

    /**
     * Records the requested state, and the switch may then replace it. Adapter ready opens the
     * GATT server and becomes InitDone, adding services that were enabled while no server existed.
     * If the server cannot be opened, the state becomes an error, or Reset followed by an adapter
     * disable and enable when auto reset is on. Disconnecting tears down the connection.
     */
    void setState(BleGattTypes.BleState nextState) {
        state = nextState;
        log("New State:" + state);

        switch (state) {
            case BleStateBleAdapterReady:
                if (openGattServer()) {
                    state = BleGattTypes.BleState.BleStateInitDone;
                    log("Check services after init");
                    if (isBluetoothEnabled()) {
                        addPendingServices();
                    }

                } else {
                    state = BleGattTypes.BleState.BleStateErrorGattServerNotFound;
                    if (autoResetEnabled) {
                        state = BleGattTypes.BleState.BleStateReset;
                        adapterWrapper.disable();
                        try {
                            // Short pause between disabling and re-enabling the adapter; an
                            // interrupt just ends the wait.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                        adapterWrapper.enable();
                    }
                }
                break;
            case BleStateIdle:
                // Idle with no enabled service is reported as Disabled, so the idle block below is
                // skipped.
                if (!hasEnabledServices()) {
                    state = BleGattTypes.BleState.BleStateDisabled;
                }
                break;
            case BleStateDisconnecting:
                disconnect();
                break;
        }
        // The callback sees the state after the switch rewrote it, for example InitDone rather
        // than BleAdapterReady.
        if (callback != null) {
            callback.onBleStatus(state);
        }

        // Disconnected is reported first and then treated as Idle, so scanning or advertising
        // resumes when a service is enabled.
        if (state == BleGattTypes.BleState.BleStateDisconnected) {
            state = BleGattTypes.BleState.BleStateIdle;
        }

        if (state == BleGattTypes.BleState.BleStateIdle) {
            //check if service is available and allowed to be enabled
            if (hasEnabledServices()) {
                //some services are present in idle mode, scan or advertising
                startActiveMode();
            } else {
                log("ERROR: No services ready!");
                stopActiveMode();
            }
        }
    }

    synchronized void log(String message) {
        log(BleLogger.LogLevel.LogLevelVerbose, message);
    }

    BleAdapterWrapper adapterWrapper = null;

    /**
     * Returns true whenever scanning was flagged, whether the scan stops now or through a posted
     * StopScanTask. In the deferred case the scanning flag stays true until that task runs.
     */
    private boolean stopScanning(boolean immediately) {
        boolean retVal = false;

        if (scanning == false) {
            log("Stop Scanning not possible..not scanning");
        } else {
            log("Stop Scanning");
            if (immediately == false) {
                advertiseHandler.post(new StopScanTask(this, this));
            } else {
                log("Call stop callback function");
                adapterWrapper.stopScan(this);
                scanning = false;
            }
            retVal = true;
        }

        return retVal;
    }

    boolean stopScanningNow() {
        return stopScanning(true);
    }

    /**
     * Returns true only when the role can run. Slave needs the adapter on, API 21 or later and
     * advertising hardware. Master needs BLE support. Any other value, or an exception from these
     * checks, gives false.
     */
    private boolean checkMode(BleLibTypes.BleLibMode checkMode) {
        boolean retVal = false;

        log("Check Mode: " + checkMode);

        try {
            if (checkMode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                if (isBluetoothEnabled() == false) {
                    log("Bluetooth is not enabled.");
                    return false;
                }

                //first check
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    log("Slave Mode not support on Android API Level < 21");
                    return false;
                }

                //second check
                if (adapterWrapper.isAdvertisingSupported() == false) {
                    log("Slave Mode not available on current hardware");
                    return false;
                }
            } else if (checkMode == BleLibTypes.BleLibMode.BleLibModeMaster) {
                //first check
                if (isBleSupported() == false) {
                    return false;
                }
            } else {
                return false;
            }

            retVal = true;
        } catch (Exception ex) {
            log("Error on checkMode function " + ex.getMessage());
        }

        return retVal;
    }

    /**
     * Stops scanning and advertising. Every enabled service is then marked Enabled_BLE_Reset and
     * removed from the GATT server, which lets addPendingServices add it back on the next
     * adapter-ready. Finally the server is closed, the transfer flags cleared and the state set to
     * Disabled.
     */
    private void reset() {
        stopScanning(true);
        stopAdvertising();

        log("Store Enabled services before reset");
        for (BleGattService activeService : (ArrayList<BleGattService>) services) {
            if (activeService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled) {
                BleGattService foundService = findService(activeService.getUuid());
                if (foundService != null) {
                    if (foundService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled || foundService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled_BLE_not_ready) {
                        foundService.setState(BleGattTypes.ServiceState.ServiceStateEnabled_BLE_Reset);
                        gattServer.removeService(foundService.getGattService());
                        if (callback != null) {
                            callback.onServiceRemoved(foundService);
                        }
                    }
                }
            }
        }

        // Every service that was Enabled is now in the reset state, so hasEnabledServices finds
        // none and checkServices takes its stop branch.
        checkServices();
        closeGattServer();
        scanning = false;
        readInProgress = false;
        readAllowed = false;
        readStartOffset = 0;
        ready = false;
        longWrite = false;
        setState(BleGattTypes.BleState.BleStateDisabled);
    }

    /**
     * Maps the adapter's radio state to a library state. Off and turning off tear down the
     * connection, services and GATT server. Turning on clears the stored device and waits for on.
     * On applies a pending switch to slave and reports the adapter ready, and setState then opens
     * the GATT server.
     */
    final void checkAdapter() {
        boolean advertiseOK = false;
        log("Checking Adapter");

        if (adapterWrapper == null) {
            setState(BleGattTypes.BleState.BleStateErrorGeneral);
        }

        if (context == null) {
            setState(BleGattTypes.BleState.BleStateErrorGeneral);
        }

        try {
            if (isBleSupported() == false) {
                setState(BleGattTypes.BleState.BleStateErrorNotSupported);
            }
        } catch (BleServiceException e) {
            setState(BleGattTypes.BleState.BleStateErrorNotSupported);
        }

        final int bleAdapterState = adapterWrapper.getAdapterState();

        switch (bleAdapterState) {
            case BluetoothAdapter.STATE_OFF:
                log("RADIO State: STATE OFF");
                disconnect();
                reset();
                setState(BleGattTypes.BleState.BleStateErrorNotActivated);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                log("RADIO State: TURNING ON");
                connectedDevice.clearDevice();
                setState(BleGattTypes.BleState.BleStateInit);
                //not ready at this point, wait for STATE_ON
                break;
            case BluetoothAdapter.STATE_ON:
                log("RADIO State: STATE ON");

                // Only a pending switch to slave needs extra setup. The advertiser and its
                // settings are built here (low latency, connectable, configured power), and mode
                // changes only if the advertiser exists; otherwise the current mode is kept.
                if ((mode != pendingMode) && (pendingMode == BleLibTypes.BleLibMode.BleLibModeSlave)) {
                    //special case if slave mode should be started
                    if (checkMode(BleLibTypes.BleLibMode.BleLibModeSlave) && pendingMode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                        //seems to be ok, check hardware support
                        advertiser = adapterWrapper.getAdvertiser();
                        if (advertiser != null) {
                            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
                            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
                            builder.setConnectable(true);
                            builder.setTxPowerLevel(powerLevel.getLevel());
                            // A timeout of 0 means advertising has no time limit.
                            builder.setTimeout(0);

                            advertiseSettings = builder.build();
                            advertiseCallback = new AdvertiseResultCallback(this);

                            advertiseOK = true;
                        }
                    }

                    //check advertise settings
                    if (advertiseOK) {
                        mode = pendingMode;

                        if (callback != null) {
                            callback.onModeChanged(mode);
                        }
                    }
                }

                //all ok
                setState(BleGattTypes.BleState.BleStateBleAdapterReady);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                log("RADIO State: TURNING OFF");
                disconnect();
                reset();
                break;
            default:
                log("RADIO State: Unknown");
                setState(BleGattTypes.BleState.BleStateErrorGeneral);
        }
    }

    /**
     * Requests a role. reset tears down scanning, advertising, services and the GATT server, then
     * checkAdapter re-evaluates the adapter and applies the pending role if it is a supported
     * slave role.
     */
    public final void setMode(BleLibTypes.BleLibMode mode) {
        pendingMode = mode;

        reset();

        checkAdapter();
    }

    public final void setPowerLevel(BleLibTypes.PowerLevel power) {
        // Read only when checkAdapter builds advertise settings for a switch to slave.
        this.powerLevel = power;
    }

    public final void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    /**
     * Linear search returning the first service with this UUID, or null if none.
     */
    final BleGattService findService(UUID uuid) {
        for (BleGattService service : (ArrayList<BleGattService>) services) {
            if (service.getUuid().equals(uuid)) {
                log("Found Service");
                return service;
            }
        }

        return null;
    }

    BleGattService getService(UUID uuid) {
        // Reuses lastService only when its UUID matches; lastService is not updated here.
        return lastService != null && lastService.getUuid().equals(uuid) ? lastService : findService(uuid);
    }

    BleCharacteristic getCharacteristic(BleGattService service, UUID uuid) {
        // Reuses lastCharacteristic only if it has the UUID and belongs to the given service, so
        // one from another service with the same UUID is not returned.
        return lastCharacteristic != null && lastCharacteristic.getUuid().equals(uuid) && service.getCharacteristics().contains(lastCharacteristic) ? lastCharacteristic : findCharacteristic(service, uuid);
    }

    BleCharacteristic getCachedCharacteristic(BleGattService service, UUID uuid) {
        // Same rule as getCharacteristic, but using cachedCharacteristic.
        return cachedCharacteristic != null && cachedCharacteristic.getUuid().equals(uuid) && service.getCharacteristics().contains(cachedCharacteristic) ? cachedCharacteristic : findCharacteristic(service, uuid);
    }

    private static BleCharacteristic findCharacteristic(BleGattService service, UUID uuid) {
        Iterator iterator = service.getCharacteristics().iterator();
        while (iterator.hasNext()) {
            BleCharacteristic characteristic = (BleCharacteristic) iterator.next();
            if (characteristic.getUuid().equals(uuid)) {
                return characteristic;
            }
        }

        return null;
    }

    static boolean fitsLength(int length, int maxLength) {
        return length <= maxLength;
    }

    // leaves room for 22 additional bytes
    static boolean fitsLengthWithOverhead(int length, int maxLength) {
        // With maxLength 512, lengths up to 490 fit and 491 does not.
        return length + 22 <= maxLength;
    }

    boolean connectDevice(BluetoothGattServer server) {
        // Connects only when a GATT server exists and onLeScan stored a device; autoConnect false
        // asks for a direct connection. Returns whether the connection attempt started.
        return server != null && connectedDevice.hasDevice() ? server.connect(connectedDevice.getDevice(), false) : false;
    }

    /**
     * Starts scanning or advertising when at least one service is enabled and stops it otherwise,
     * returning the result of whichever call ran.
     */
    private boolean checkServices() {
        boolean isRunning;
        log("check services...");
        if (hasEnabledServices()) {
            log("active services found...");
            isRunning = startActiveMode();
            log("Scanning or Advertising Status:" + isRunning);
        } else {
            isRunning = stopActiveMode();
            log("Stop Scanning or Advertising Status:" + isRunning);
        }

        return isRunning;
    }

    private boolean isBluetoothEnabled() {
        return (adapterWrapper.getAdapterState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * Counts only the plain Enabled state. Services in Enabled_BLE_not_ready or Enabled_BLE_Reset
     * do not count, and with the adapter off the answer is always false.
     */
    private boolean hasEnabledServices() {
        boolean hasEnabledService = false;

        if (isBluetoothEnabled()) {
            log("Current Services: " + services);

            for (Object service : services) {
                BleGattService activeService = (BleGattService) service;
                if (activeService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled) {
                    hasEnabledService = true;
                    break;
                }
            }
        }

        return hasEnabledService;
    }

    /**
     * Adds to the GATT server each service parked in Enabled_BLE_not_ready or Enabled_BLE_Reset,
     * and returns true if at least one was found. A NullPointerException from addService closes
     * the server, sets Reset and reruns the adapter check.
     */
    private boolean addPendingServices() {
        boolean retVal = false;

        if (isBluetoothEnabled()) {
            if (gattServer != null) {
                log("->" + services);
                for (BleGattService activeService : (ArrayList<BleGattService>) services) {
                    if (activeService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled_BLE_not_ready || activeService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled_BLE_Reset) {
                        log("found service with pre enabled state");
                        retVal = true;
                        try {
                            gattServer.addService(activeService.getGattService());
                        } catch (NullPointerException e) {
                            log("GATT SERVER not ready..reset");
                            closeGattServer();
                            setState(BleGattTypes.BleState.BleStateReset);
                            checkAdapter();

                            return false;
                        }
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Collects the distinct base UUIDs of enabled services; two services sharing a base UUID
     * contribute it once.
     */
    private ArrayList collectAdvertisedUuids() {
        ArrayList list = new ArrayList<UUID>(services.size());

        for (BleGattService activeService : (ArrayList<BleGattService>) services) {
            if (activeService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled) {
                if (list.contains(activeService.getBaseUuid()) == false) {
                    list.add(activeService.getBaseUuid());
                }
            }
        }

        return list;
    }

    /**
     * In master mode the stop goes through the handler, so the scan ends only when the posted task
     * runs.
     */
    private boolean stopActiveMode() {
        boolean retVal = false;
        switch (mode) {
            case BleLibModeSlave:
                retVal = stopAdvertising();
                break;
            case BleLibModeMaster:
                retVal = stopScanning(false); //over looper
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * Builds the UUID set from enabled services; with none, nothing starts and false is returned.
     * Slave posts StartAdvertisingTask unless a start is already pending, and returns true without
     * reposting when already advertising. Master stops any running scan at once and posts a fresh
     * StartScanTask. On success the state field is set directly, so no callback fires.
     */
    final boolean startActiveMode() {
        boolean retVal = false;
        log("Start Scanning or Advertising");
        if (mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
            if (mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                // While a start is pending this branch is skipped and false is returned.
                if (advertiseStarting == false) {
                    log("Start Advertising");
                    enabledUuids = collectAdvertisedUuids();
                    if (enabledUuids.size() != 0) {
                        AdvertiseData.Builder builder = new AdvertiseData.Builder();
                        for (UUID uuid : (ArrayList<UUID>) enabledUuids) {
                            builder.addServiceUuid(new ParcelUuid(uuid));
                        }
                        builder.setIncludeTxPowerLevel(true);

                        AdvertiseData advertiseData = builder.build();
                        if (advertising == true) {
                            retVal = true;
                        } else {
                            advertiseStarting = true;
                            advertiseHandler.post(new StartAdvertisingTask(this, advertiseData));
                            retVal = true;
                        }
                    }
                }
            }
        } else if (mode == BleLibTypes.BleLibMode.BleLibModeMaster) {
            if (mode == BleLibTypes.BleLibMode.BleLibModeMaster) {
                log("Start Scanning");
                enabledUuids = collectAdvertisedUuids();
                if (enabledUuids.size() != 0) {
                    if (scanning == true) {
                        // Stopping synchronously clears the scanning flag before the posted start
                        // sets it again.
                        stopScanning(true);
                    }

                    //should be finished if the next message comes per post
                    advertiseHandler.post(new StartScanTask(this, this));
                    retVal = true;
                }
            }
        }

        if (retVal == true) {
            if (mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
                state = BleGattTypes.BleState.BleStateAdvertising;
            } else if (mode == BleLibTypes.BleLibMode.BleLibModeMaster) {
                state = BleGattTypes.BleState.BleStateScanning;
            } else
                setState(BleGattTypes.BleState.BleStateErrorGeneral);
        }

        return retVal;
    }

    @TargetApi(21)
    final boolean stopAdvertising() {
        boolean retVal = false;

        if (advertising == true) {
            if (isBluetoothEnabled() == false) {
                retVal = true;
            } else {
                log("Stop Advertising");
                advertiser.stopAdvertising(advertiseCallback);
                advertiseStarting = false;
                advertising = false;
                retVal = true;
            }
        }

        return retVal;
    }

    //---------------------------------------------------------------------------------------------
    //  BLE Server Interfaces
    //---------------------------------------------------------------------------------------------
    private boolean openGattServer() {
        boolean retVal = false;
        int count;

        log("Try to open GATT Server...");
        if (gattServer == null) {
            count = 0;
            while (gattServer == null) {
                log("Open GATT Server..try " + count);
                gattServer = bluetoothManager.openGattServer(context, gattServerCallback);

                count++;
                if (count > 4) {
                    break;
                }
                if (count > 2) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (gattServer != null) {
                log("GATT server found.. after " + count + " attempt(s)");
                retVal = true;
            }
        } else {
            log("Gatt server instance already found");
            retVal = true;
        }
        return retVal;
    }

    /**
     * Disconnects the device first, then clears and closes the server. gattServer is set to null
     * only when all of that succeeds; an exception gives false and leaves the field as it was.
     */
    private boolean closeGattServer() {
        boolean retVal = true;

        log("Close GATT Server");
        if (gattServer != null) {
            try {
                disconnect();
                gattServer.clearServices();
                gattServer.close();
                gattServer = null;
            } catch (Exception e) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Works on a local copy of gattServer, cancelling the stored device's connection only when
     * both a server and a device exist. Only then is Disconnected set, which setState turns into
     * Idle and a possible restart of the active mode.
     */
    final void disconnect() {
        BluetoothGattServer lastGattServer = gattServer;
        boolean sendDisconnected = false;

        if (lastGattServer != null) {
            if (connectedDevice.hasDevice() == true) {
                log("Disconnect device connection");
                lastGattServer.cancelConnection(connectedDevice.getDevice());
                connectedDevice.clearDevice();

                sendDisconnected = true;
            }
        }

        if (sendDisconnected == true) {
            setState(BleGattTypes.BleState.BleStateDisconnected);
        }
    }

    //---------------------------------------------------------------------------------------------
    //  External Interfaces
    //---------------------------------------------------------------------------------------------
    public final void refreshAdvertising() {
        // Runs setMode with the current slave role, meaning a full reset followed by an adapter
        // check; in master mode nothing happens.
        if (mode == BleLibTypes.BleLibMode.BleLibModeSlave) {
            setMode(mode);
        }
    }

    public final void updateServiceUuid(UUID base) {
        // The new base UUID is picked up the next time collectAdvertisedUuids runs.
        for (BleGattService service : (ArrayList<BleGattService>) services) {
            service.setBaseUuid(base);
        }
    }

    public final boolean setCallback(BluetoothConnectivityCallback callback) throws BleServiceException {
        if (callback == null) {
            throw new BleServiceException("Callback object is not set");
        }
        this.callback = callback;
        return true;
    }

    /**
     * Service UUIDs must be unique in the table. A duplicate throws ServiceExistsException and
     * leaves the table unchanged. New services start as Added and are not on the GATT server until
     * enableService.
     */
    public final synchronized boolean addService(UUID uuid, ArrayList characteristics, UUID baseUuid) throws BleServiceException, ServiceExistsException {
        BleGattService service;
        boolean hasService = false;

        service = new BleGattService(uuid, characteristics, baseUuid);

        //check if service already exists
        for (BleGattService activeService : (ArrayList<BleGattService>) services) {
            if (activeService.getUuid().equals(uuid)) {
                hasService = true;
            }
        }

        //add to service table
        if (hasService == true) {
            log("Service already found");
            throw new ServiceExistsException("Service already found");
        } else {
            service.setState(BleGattTypes.ServiceState.ServiceStateAdded);

            services.add(service);
            return true;
        }
    }

    /**
     * Writes only to services in the Enabled state. A missing service, a wrong state or a missing
     * characteristic each throw a different exception; otherwise the data is written at the offset
     * and committed.
     */
    public final boolean writeCharacteristic(UUID serviceUuid, UUID characteristicsUuid, byte[] data, int offset) throws ProjectMissingException, ProjectStateException, BleStringException {
        BleGattService service = findService(serviceUuid);

        if (service == null) {
            throw new ProjectMissingException("Service not found");
        }

        if (service.getState() != BleGattTypes.ServiceState.ServiceStateEnabled) {
            throw new ProjectStateException("Service has wrong state");
        }

        BleCharacteristic foundCharacteristic = null;

        for (BleCharacteristic characteristic : (ArrayList<BleCharacteristic>) service.getCharacteristics()) {
            if (characteristic.getUuid().equals(characteristicsUuid)) {
                //found characteristics
                foundCharacteristic = characteristic;
                break;
            }
        }

        if (foundCharacteristic == null) {
            throw new BleStringException("Characteristic not found.");
        }

        foundCharacteristic.write(data, offset);
        foundCharacteristic.commit();

        return true;
    }

    /**
     * Force-init makes the check pass without asking the package manager; a null context throws.
     */
    public final boolean isBleSupported() throws BleServiceException {
        if (context != null) {
            if (LibraryFeatures.isForceInit() == true) {
                return true;
            } else {
                return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            }
        }

        throw new BleServiceException("App Context is not valid");
    }

    /**
     * Only Added or Disabled services can be enabled; any other state throws. With the adapter off
     * or no GATT server, the service is parked as Enabled_BLE_not_ready for addPendingServices and
     * false is returned. Otherwise it is added to the server and true is returned.
     */
    public final boolean enableService(UUID uuid) throws ProjectMissingException, ProjectStateException {
        boolean retVal = false;
        BleGattService foundService = findService(uuid);
        if (foundService == null) {
            throw new ProjectMissingException("Service not found");
        }

        BleGattTypes.ServiceState serviceState = foundService.getState();

        if (serviceState == BleGattTypes.ServiceState.ServiceStateAdded || serviceState == BleGattTypes.ServiceState.ServiceStateDisabled) {
            if (isBluetoothEnabled() == false) {
                //wait for Bluetooth
                foundService.setState(BleGattTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
                log("Service is marked as ready, but BLE is not ready");
            } else {
                if (gattServer == null) {
                    foundService.setState(BleGattTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
                    log("Service is marked as ready, but GATT Server is not ready");
                } else {
                    log("GATT Server Object:" + gattServer);
                    gattServer.addService(foundService.getGattService());
                    retVal = true;
                }
            }
        } else {
            throw new ProjectStateException("Service in wrong state: " + serviceState);
        }

        return retVal;
    }

    /**
     * Accepts any of the three enabled states and marks the service Disabled. Without a GATT
     * server only the state changes and false is returned. Otherwise the service is removed and
     * the active mode rechecked. When no enabled service remains, the device is disconnected and
     * Idle is set, which setState turns into Disabled.
     */
    public final boolean disableService(UUID uuid) throws ProjectMissingException, ProjectStateException {
        boolean retVal = false;
        BleGattService service = findService(uuid);

        log("START DISABLE SERVICE");
        if (service == null) {
            throw new ProjectMissingException("Service not found");
        }

        if (service.getState() == BleGattTypes.ServiceState.ServiceStateEnabled
                || service.getState() == BleGattTypes.ServiceState.ServiceStateEnabled_BLE_not_ready
                || service.getState() == BleGattTypes.ServiceState.ServiceStateEnabled_BLE_Reset) {
            //disable
            log("DID DISABLE SERVICE");
            service.setState(BleGattTypes.ServiceState.ServiceStateDisabled);
            if (gattServer == null) {
                retVal = false;
            } else {
                gattServer.removeService(service.getGattService());
                checkServices();

                if (hasEnabledServices() == false) {
                    disconnect();
                }

                if (callback != null) {
                    callback.onServiceRemoved(service);
                }

                //leave active mode
                if (hasEnabledServices() == false) {
                    setState(BleGattTypes.BleState.BleStateIdle);
                }

                retVal = true;
            }
        } else {
            log("Service has wrong state : State:" + service.getState());
            throw new ProjectStateException("Service has wrong state");
        }

        return retVal;
    }

    public final boolean removeService(UUID uuid) throws ProjectMissingException, ProjectStateException {
        boolean retVal;
        BleGattService foundService = findService(uuid);

        if (foundService == null) {
            throw new ProjectMissingException("Service not found in service table");
        }

        // Only a plain Enabled service is disabled first; one in Enabled_BLE_not_ready or
        // Enabled_BLE_Reset is dropped from the table without touching the server.
        if (foundService.getState() == BleGattTypes.ServiceState.ServiceStateEnabled) {
            disableService(uuid);
        }

        retVal = services.remove(foundService);
        if (retVal == false) {
            throw new ProjectMissingException("Service not found in service table");
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    //  BLE Callback Interface
    //---------------------------------------------------------------------------------------------

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        advertisementParser.parseAdvertisement(scanRecord);

        if (advertisementParser.hasUuid()) {
            //uuid found in scan

            if (enabledUuids.contains(advertisementParser.getUuid())) {
                //device found with correct uuid
                log("TELMEREX Reader found based on ADV data");
                log("Threshold is set to " + rssiThreshold + " Current RSSI:" + rssi);

                // Results arriving after the state has left Scanning are ignored, so only one
                // device is picked per scan.
                if (state != BleGattTypes.BleState.BleStateScanning) {
                    log("Current State: " + state + " -> Ignore device " + device.getAddress());
                } else {
                    //abort any running scans
                    stopScanning(true);
                    // With threshold -70, RSSI -80 is rejected and scanning restarts, while -65
                    // goes on to the service check.
                    if (rssi < rssiThreshold) {
                        log("-> Reader RSSI:" + rssi + " -> Ignore device, RSSI threshold is " + rssiThreshold);
                        //restart scanning, if active
                        startActiveMode();
                    } else if (hasEnabledServices() == false) {
                        log(BleLogger.LogLevel.LogLevelWarning, "No service is enabled");
                        //restart scanning, if active
                        startActiveMode();
                    } else {
                        log("service is ready");
                        // Leaving Scanning here sends later scan callbacks into the ignore branch
                        // above.
                        state = BleGattTypes.BleState.BleStateConnecting;
                        log("store device");
                        connectedDevice.setDevice(device);
                        log("did store device");

                        log("try to connect");
                        connectHandler.post(new ConnectTask(this));
                    }
                }
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder retVal = new StringBuilder();

        if (this.services == null) {
            retVal.append("Bluetooth Connectivity with no services");
        } else if (this.services.isEmpty() == true) {
            retVal.append("Bluetooth Connectivity with no services");
        } else {
            retVal.append("Bluetooth Connectivity with with services:\n");
            for (Object service : this.services) {
                BleGattService activeService = (BleGattService) service;
                retVal.append(" - " + activeService);
            }
        }

        return retVal.toString();
    }

    static {
        // Runs when the class loads, before any instance exists.
        LibraryFeatures.isForceInit();
    }
}

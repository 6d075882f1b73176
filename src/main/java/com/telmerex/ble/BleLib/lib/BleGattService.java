/*
 * Builds a primary GATT service from a UUID and a list of characteristics, and keeps a base UUID
 * and a lifecycle state alongside it. The constructor does all the work: it stores the inputs,
 * resets the state to init and calls buildGattService. That method adds each characteristic's
 * platform object to a new BluetoothGattService and throws BleServiceException if the platform
 * refuses one. After that the state changes only through setState, and the base UUID is only
 * stored and returned, never used in the build.
 */
package com.telmerex.ble.BleLib.lib;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Wraps a primary BluetoothGattService built from a list of BleCharacteristic, together with a base UUID and
 * an enable state.
 */
final class  BleGattService{
    private static BleLogger logger = BleLogger.getInstance();
    private static String tag = "BluetoothService";

    private BluetoothGattService  gattService = null;
    /**
     * Raw list whose elements must all be BleCharacteristic; the list object passed to the
     * constructor is kept and handed out as is by getCharacteristics.
     */
    private ArrayList characteristics;
    private UUID baseUuid;
    private BleGattTypes.ServiceState state = BleGattTypes.ServiceState.ServiceStateInit;

    public BleGattService(UUID id, ArrayList characteristics, UUID baseUUID) throws BleServiceException {
        super();

        log("Init Bluetooth Service with UUID " + id);

        baseUuid = baseUUID;
        this.characteristics = characteristics;

        state = BleGattTypes.ServiceState.ServiceStateInit;

        buildGattService(id);
    }

    private static void log(String msg) {
        logger.log(BleLogger.LogLevel.LogLevelVerbose, tag,msg);
    }

    //char-Liste, die in Init uebergeben wird, wird umgewandelt.
    private void buildGattService(UUID uuid) throws BleServiceException {
        gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // An empty list is accepted and gives a service with no characteristics.
        Iterator i = characteristics.iterator();

        while (i.hasNext()) {
            // Every list element must be a BleCharacteristic, otherwise the cast throws.
            BleCharacteristic characteristic = (BleCharacteristic)i.next();
            log("Add Characteristic with UUID " +  characteristic.getUuid() + " to Service" + uuid);


            // addCharacteristic returns false when the platform refuses the characteristic; the
            // first refusal ends the constructor with BleServiceException, so no half-built
            // wrapper is returned.
            if (!gattService.addCharacteristic(characteristic.getCharacteristic())) {
                throw new BleServiceException("Error while Service init");
            }
        }
    }

    public final UUID getUuid(){
        return gattService.getUuid();
    }

    public final void setState(BleGattTypes.ServiceState state){
        this.state = state;
    }

    public final void setBaseUuid(UUID base){
        log("Set new Base UUID " + base);
        baseUuid = base;
    }

    public final BluetoothGattService getGattService(){
        return gattService;
    }

    public final UUID getBaseUuid(){
        return baseUuid;
    }

    public final ArrayList getCharacteristics(){
        return characteristics;
    }

    public final BleGattTypes.ServiceState getState(){
        return state;
    }

    @Override
    public final boolean equals(Object o){
        boolean hasEqualUUID = true;

        if(this == o){
            return true;
        }

        if(!(o instanceof BleGattService)){
            return false;
        }

        if(((BleGattService) o).gattService.getUuid() != gattService.getUuid()){
            hasEqualUUID = false;
        }

        return hasEqualUUID;
    }

    @Override
    public final int hashCode(){
        return gattService.hashCode();
    }

    @Override
    public final String  toString(){
        return "Bluetooth Service with UUID" + gattService.getUuid();
    }
}

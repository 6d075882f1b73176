package com.elrevia.core.api;

import android.app.Activity;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.IDConnectManagerImpl;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;

import java.util.List;

/**
 * The factory class use a factory design to create a concrete
 * implementation IDConnectManager
 *
 */
public class IDConnectFactory {

    /**
     * This is the factory method that will return an IDConnectManager.
     *
     * @param activity         {@link Activity} that is used to start the SDK
     * @param synchListener    {@link SynchroniseListener} fired during synchronise
     * @param walletId         the bundleIdentifier
     * @param appId            the appIdentifier
     * @param pushType         used for push messages
     * @param profileIDs       list with all profileIds that the SDK supports
     * @param bleListener      the {@link BLEListener}
     * @param seUIListener     the {@link SeUIListener} for the UI
     * @return the IDConnectManager object
     * @throws SeConnectionException thrown if a issue with the SE occurs
     */
    public static IDConnectManager createIDConnectManager(Activity activity,
                                                          SynchroniseListener synchListener, String walletId, String appId,
                                                          PushTypes pushType,
                                                          List<ProfileIDs> profileIDs,
                                                          BLEListener bleListener, SeUIListener seUIListener) throws SeConnectionException {
        // Each call constructs a new manager and runs TelmerexSdk.initialise again. walletId goes into
        // the constructor's bundleId position. SeConnectionException from initialisation reaches
        // the caller unchanged.
        return new IDConnectManagerImpl(activity, synchListener, walletId, appId, pushType, profileIDs, bleListener,
                seUIListener);
    }

}

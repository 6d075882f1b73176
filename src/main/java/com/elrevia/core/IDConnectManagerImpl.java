/*
 * Wraps the SDK core singleton behind the manager interface. The constructor initialises the core
 * and keeps its instance in core, and each other method forwards to that instance, often under a
 * different name, for example activateCard to activateWalletApplication and authenticate to
 * registerWallet. That one field is the only shared state: finalise clears it, so isConnected
 * reports false from then on, and the remaining methods need core set and must only be called
 * before finalise. The two sync methods first check in storage that the user is registered, and
 * getAllCards turns a ServerParamException into a null result.
 */
package com.elrevia.core;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.storage.StorageManager;

import java.util.List;

/**
 * {@link IDConnectManagerImpl} implements {@link IDConnectManager} by delegating
 * every call to the SDK core singleton.
 * <p>
 * Data is stored locally through the {@link StorageManager} interface.
 * </p>
 */
public final class IDConnectManagerImpl implements IDConnectManager {
    // The SDK core
    private TelmerexSdk core;

    /**
     * Construct a IDConnectManager object to hold all of the configuration in
     * case it is to be enabled.
     *
     * @param activity         {@link Activity} that is used to start the framework
     * @param synchListener    {@link SynchroniseListener} fired during synchronise
     * @param bundleId         the bundleIdentifier
     * @param appId            the appIdentifier
     * @param pushType         used for push messages
     * @param profileIds       list with all supported profileIds
     * @param bleListener      the {@link BLEListener}
     * @param seUIListener     the {@link SeUIListener} for the UI
     * @throws SeConnectionException will be throw when something with the SE goes wrong
     */
    public IDConnectManagerImpl(Activity activity, SynchroniseListener synchListener, String bundleId, String appId,
                                PushTypes pushType, List<ProfileIDs> profileIds, BLEListener bleListener, SeUIListener seUIListener)
            throws SeConnectionException {
        // Initialisation has to come first because the instance is read on the next line. If
        // initialise throws SeConnectionException, the constructor exits before core is assigned
        // and no manager is returned.
        TelmerexSdk.initialise(activity, synchListener, bundleId, appId, pushType, profileIds, bleListener, seUIListener);
        // This is the only assignment of core besides the null set in finalise.
        core = TelmerexSdk.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void activateCard(String cardId, int profileId) throws SeConnectionException,
            WalletApplicationNotFoundException, SETypeNotSupportedException {
        core.activateWalletApplication(cardId, profileId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addApp(ConnectionListener connectionListener, String sdkSystemId) throws ServerParamException {
        core.requestConnection(connectionListener, sdkSystemId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void authenticate(RegisterWalletListener authenticationListener, List<Property> properties, String publicSEID,
                                   ConfirmationMethod method) throws ServerParamException {
        // The fixed string from getSKDVersion is passed with the registration, so editing that
        // literal changes what registerWallet receives.
        core.registerWallet(authenticationListener, properties, publicSEID, method, getSKDVersion());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void completeAuthentication(RegisterWalletListener authenticationListener, String confirmationToken)
            throws ServerParamException {
        // The listener and confirmation token are forwarded unchanged; any checking of the token
        // is left to the core.
        core.completeRegistration(authenticationListener, confirmationToken);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void deactivateAllCards() throws SeConnectionException {
        core.clearActiveApplications();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void deactivateCard(String cardId, int profileId) throws SeConnectionException,
            WalletApplicationNotFoundException, SETypeNotSupportedException {
        core.deactivateWalletApplication(cardId, profileId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void finalise() {
        core.finalise();
        // core is cleared only after core.finalise returns. If that call throws, core keeps its
        // value.
        core = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<WalletApplication> getAllCards() throws PersistentStoreException {
        try {
            // This passes false to the same loader that syncDevice calls with true. Here the
            // loaded list is returned, while syncDevice discards it.
            return core.loadWalletApplications(false);
        } catch (ServerParamException e) {
            // A ServerParamException yields null rather than an empty list, so callers must
            // null-check the result. PersistentStoreException is not caught and still propagates
            // to the caller.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getConfigParam(String key) {
        return core.getConfigParam(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final StorageManager getPersistentStore() {
        return core.getStorage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SdkListener getSDKListener() {
        return core.getSdkListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getSKDVersion() {
        // The version is a literal in this class rather than a value asked of the core, so it must
        // be kept in step by hand.
        return "0.4.5.2-SNAPSHOT";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handlePushMessage(Intent data) throws SETypeNotSupportedException, ServerParamException {
        core.handleGcmMessage(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isConnected() {
        // The null check lets this call be made after finalise, in which case it returns false
        // instead of touching core.
        return ((core != null) && core.getActive());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeApp(ConnectionListener connectionListener, String tokenId) throws ServerParamException {
        // The order of arguments here follows the interface: the listener comes first, then the
        // token id.
        core.requestDisconnect(connectionListener, tokenId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void requestAvailableTechnologies(TechnologiesListener listener) {
        core.fetchSupportedTechnologies(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void sendMessageToBleReader(int messageType, byte[] data) throws SETypeNotSupportedException {
        // The byte array and message type go to the core unchanged, with no length or type check
        // at this level.
        core.sendPluginMessage(messageType, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBLEPlugin(SeConnection bleSeConnect) {
        core.setPluginConnection(bleSeConnect);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setConfigParam(String key, String value) throws SETypeNotSupportedException {
        core.setConfigParam(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setGCMToken(String token) {
        core.registerGcmToken(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setPassword(String password) {
        core.setServerPassword(password);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setServerURL(String newURL) {
        core.setServerUrl(newURL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setUsername(String username) {
        core.setServerUsername(username);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setWalletID(String walletID) {
        core.setAppIdentifier(walletID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void syncDevice() throws PersistentStoreException, ServerParamException, UserNotRegisteredException {
        // Registration is checked before any loading. A PersistentStoreException from this check
        // propagates to the caller, unlike in synchronize.
        if (!core.getStorage().isUserRegistered()) {
            throw new UserNotRegisteredException("Cannot complete action: syncDevice");
        }

        // The returned list is ignored; only the side effects of loading with true matter here.
        core.loadWalletApplications(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void synchronize() throws ServerParamException, UserNotRegisteredException {
        // Both the registration check and nextOperation run inside the try. If reading the
        // registered state fails, the exception is only logged and the method returns normally
        // without calling nextOperation.
        try {
            if (!core.getStorage().isUserRegistered()) {
                // This UserNotRegisteredException is not a PersistentStoreException, so the catch
                // below lets it reach the caller.
                throw new UserNotRegisteredException("Cannot complete action: synchronise");
            }

            // The core is asked for its next operation with false. Any result of this call is not
            // used by this method.
            core.nextOperation(false);
        } catch (PersistentStoreException e) {
            // Should not happen; logged for tracing
            Log.w("CORE-SDK", "Failed to retrieve user registered state", e);
        }
    }
}

package com.elrevia.core.api;

import android.content.Intent;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.server.listeners.RegisterWalletListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.core.storage.StorageManager;

import java.util.List;

/**
 * {@link IDConnectManager} interface handles all operations supported by the SDK
 * <p>
 * It is recommended that the implementations of this class do not perform long running
 * operations on the calling thread. If they do need to then a {@link SeUIListener}
 * should be implemented
 * <p>
 * This interface only holds the methods for the SDK. Use the {@link IDConnectFactory}
 * to create the concrete instance.
 * <p>
 */
public interface IDConnectManager {

    /**
     * Activate the specified card so that it's data is available for use
     *
     * @param id        the id
     * @param profileID the profileId to be activated
     * @throws SeConnectionException               thrown if a issue with the SE occurs
     * @throws WalletApplicationNotFoundException  when the WalletApplication is not found
     * @throws SETypeNotSupportedException will be thrown if there is a issue with the SE
     */
    public abstract void activateCard(String id, int profileID) throws SeConnectionException,
            WalletApplicationNotFoundException, SETypeNotSupportedException;

    /**
     * Requests a add application operation through which an app can be added to the secure element
     *
     * @param connectionListener the {@link ConnectionListener}
     * @param sdkSystemId the unique system id for the application to be added
     * @throws ServerParamException thrown if a server param is invalid
     */
    public abstract void addApp(ConnectionListener connectionListener, String sdkSystemId) throws ServerParamException;

    /**
     * Authenticates the current app against the wallet with the provided token.
     *
     * @param listener           the {@link RegisterWalletListener}
     * @param properties         the key and value pairs sent with the registration
     * @param publicSEID         the public secure element id of the secure element to be registered
     * @param confirmationMethod the {@link ConfirmationMethod} chosen by the user
     * @throws ServerParamException thrown if a server param is invalid
     */
    public abstract void authenticate(RegisterWalletListener listener, List<Property> properties,
                                      String publicSEID, ConfirmationMethod confirmationMethod) throws ServerParamException;

    /**
     * Completes the authentication process against the wallet.
     *
     * @param listener the {@link RegisterWalletListener}
     * @param confirmationCode the code which was sent out via SMS or email
     * @throws ServerParamException thrown if a server param is invalid
     */
    public abstract void completeAuthentication(RegisterWalletListener listener, String confirmationCode) throws ServerParamException;

    /**
     * Deactivate all cards so that the data is not able to be used.
     *
     * @throws SeConnectionException thrown if a issue with the SE occurs
     */
    public abstract void deactivateAllCards() throws SeConnectionException;

    /**
     * Deactivate the specified card so that it's data is not available to be used.
     *
     * @param id        the id
     * @param profileID the profileId to be de-activated
     * @throws SeConnectionException               throw if a issue with the SE occurs
     * @throws WalletApplicationNotFoundException  when the WalletApplication is not found
     * @throws SETypeNotSupportedException will be thrown if there is a issue with the SE
     */
    public abstract void deactivateCard(String id, int profileID) throws SeConnectionException,
            WalletApplicationNotFoundException, SETypeNotSupportedException;

    /**
     * Call this method to finalise before you are about to close your application.
     */
    public abstract void finalise();

    /**
     * Get a list of all the cached card entities in the database.
     *
     * @return a list of all card entities
     * @throws PersistentStoreException if an issue with the StorageManager occurs
     */
    public abstract List<WalletApplication> getAllCards() throws PersistentStoreException;

    /**
     * Get the value for the key
     *
     * @param key which we are looking for
     * @return the value fetched
     */
    public abstract String getConfigParam(String key);

    /**
     * Get the {@link StorageManager} that manages the persistent storage of cards and other important data.
     *
     * @return the storage manager used by the SDK
     */
    public abstract StorageManager getPersistentStore();

    /**
     * Get the {@link SdkListener} which is the mechanism used to verify if the enable bluetooth should be shown or not.
     *
     * @return the SDK listener
     */
    public abstract SdkListener getSDKListener();

    /**
     * Get version of the SDK.
     *
     * @return the SDK version string
     */
    public abstract String getSKDVersion();

    /**
     * Pass the message intent along to the SDK so that it can handle the message
     *
     * @param data payload to carry
     * @throws SETypeNotSupportedException will be thrown if there is a issue with the SE
     * @throws ServerParamException thrown if a server param is invalid
     */
    public abstract void handlePushMessage(Intent data) throws SETypeNotSupportedException, ServerParamException;

    /**
     * Verifies whether a connection is currently established
     *
     * @return true if connection valid and false if not
     */
    public abstract boolean isConnected();

    /**
     * Request to remove an application from the SE
     *
     * @param appTokenId the id of the app
     * @param listener   {@link ConnectionListener} for callback
     * @throws ServerParamException thrown if a server param is invalid
     */
    public abstract void removeApp(ConnectionListener listener, String appTokenId) throws ServerParamException;

    /**
     * Request list of technologies support.
     *
     * @param listener {@link TechnologiesListener}
     */
    public abstract void requestAvailableTechnologies(TechnologiesListener listener);

    /**
     * Send data to the bluetooth reader
     *
     * @param messageType Type Id is the message type to send to the BLE reader.
     * @param bytes       of data to send to reader (raw bytes)
     * @throws SETypeNotSupportedException will be thrown if there is a issue with the SE
     */
    public abstract void sendMessageToBleReader(int messageType, byte[] bytes) throws SETypeNotSupportedException;

    /**
     * Provide the SDK with the Bluetooth SE connection object
     *
     * @param se {@link SeConnection} object
     */
    public abstract void setBLEPlugin(SeConnection se);

    /**
     * Sets a config param into the SDK
     *
     * @param key   the key
     * @param value the value
     * @throws SETypeNotSupportedException will be thrown if there is a issue with the SE
     */
    public abstract void setConfigParam(String key, String value) throws SETypeNotSupportedException;

    /**
     * Store GCM token for later sending to server
     *
     * @param gcmToken provided from GCM subsystem: should be cached if available before authentication
     */
    public abstract void setGCMToken(String gcmToken);

    /**
     * Provide the SDK with the password to the authenticated server user
     * <p>
     * This method requires you to pass in the hashed password value that you would like to use
     *
     * @param password String of the hashed password that you would like to use
     */
    public abstract void setPassword(String password);

    /**
     * Set the base url for server. Default server is used unless this is called.
     *
     * @param newURL of proxy server
     */
    public abstract void setServerURL(String newURL);

    /**
     * Provide the SDK with the username for authenticated server user
     *
     * @param username String of the username/email that you would like to use
     */
    public abstract void setUsername(String username);

    /**
     * Inject the Wallet ID into the SDK
     *
     * @param walletID string to use
     */
    public abstract void setWalletID(String walletID);

    /**
     * Tell the SDK to perform a device synchronise
     *
     * @throws PersistentStoreException  when something goes wrong with the storage
     * @throws ServerParamException thrown if a server param is invalid
     * @throws UserNotRegisteredException thrown if user isn't register the exception wil be thrown
     */
    public abstract void syncDevice() throws PersistentStoreException, ServerParamException, UserNotRegisteredException;

    /**
     * Tell the SDK to perform a synchronisation with the server
     *
     * @throws ServerParamException thrown if a server param is invalid
     * @throws UserNotRegisteredException thrown if the user is not registered
     */
    public abstract void synchronize() throws ServerParamException, UserNotRegisteredException;
}

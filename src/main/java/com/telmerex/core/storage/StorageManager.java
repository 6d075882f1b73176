/*
 * Persists the SDK's state through the platform's persistent store across three tables: settings
 * such as ids, the GCM token, server credentials and the registration flag go in the SDK table,
 * config parameters in the config table, and one marker record per active wallet application in
 * the active table. Every write goes through save, where a null value deletes the record, so the
 * matching getter reads null afterwards. The server URL, username and password setters also push
 * the value into the server client once the store has accepted it. The wallet application list is
 * kept as one Java-serialized record and is searched linearly by id and qualifier.
 */
package com.telmerex.core.storage;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.telmerex.server.TelmerexServerClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's records in the platform's persistent store: settings in one table, config parameters
 * and the active wallet applications in a table each. Saving a server setting also hands it to the
 * server client.
 */
public final class StorageManager {

    private static final String SDK_TABLE = "TELMEREX_SDK";
    private static final String CONFIG_TABLE = "TELMEREX_CONFIG";
    private static final String ACTIVE_TABLE = "TELMEREX_ACTIVE";

    /**
     * Fixed record ids used in SDK_TABLE; config keys and active-state ids come from callers
     * instead.
     */
    private static final String WALLET_INSTANCE_ID = "WALLET_INSTANCE_ID";
    private static final String GCM_TOKEN = "GCM_TOKEN";
    private static final String SERVER_URL = "SERVER_URL";
    private static final String SERVER_USERNAME = "SERVER_USERNAME";
    private static final String SERVER_PASSWORD = "SERVER_PASSWORD";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String USER_REGISTERED = "USER_REGISTERED";
    private static final String WALLET_APPLICATIONS = "WALLET_APPLICATIONS";

    private Platform platform;
    private TelmerexServerClient server;

    public StorageManager(Platform platform, TelmerexServerClient server) {
        this.platform = platform;
        this.server = server;
    }

    /**
     * The store is fetched from the platform on every call rather than kept in a field, and any
     * PersistentStoreException from the platform passes straight to the caller.
     */
    private PersistentStore store() throws PersistentStoreException {
        return platform.getPersistentStore();
    }

    /**
     * A null value removes the record, so it reads back as null.
     */
    private void save(String table, String id, byte[] record) throws PersistentStoreException {
        if (record == null) {
            store().deleteRecord(table, id);
        } else {
            store().saveRecord(table, id, record);
        }
    }

    private void saveString(String id, String value) throws PersistentStoreException {
        // Strings are stored as UTF-8 bytes and always in SDK_TABLE; config values go through
        // setConfigParam into their own table.
        save(SDK_TABLE, id, (value == null) ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when nothing is stored under the id.
     */
    private String loadString(String table, String id) throws PersistentStoreException {
        byte[] record = store().loadRecord(table, id);
        return (record == null) ? null : new String(record, StandardCharsets.UTF_8);
    }

    public String getWalletInstanceId() throws PersistentStoreException {
        return loadString(SDK_TABLE, WALLET_INSTANCE_ID);
    }

    public void saveWalletInstanceId(String walletInstanceId) throws PersistentStoreException {
        saveString(WALLET_INSTANCE_ID, walletInstanceId);
    }

    public String getGCMToken() throws PersistentStoreException {
        return loadString(SDK_TABLE, GCM_TOKEN);
    }

    public void saveGCMToken(String gcmToken) throws PersistentStoreException {
        saveString(GCM_TOKEN, gcmToken);
    }

    public String getServerURL() throws PersistentStoreException {
        return loadString(SDK_TABLE, SERVER_URL);
    }

    public void saveServerURL(String serverUrl) throws PersistentStoreException {
        // The store is written first, so when it throws the client keeps its previous URL; a null
        // URL deletes the record and also sets the client's field to null.
        saveString(SERVER_URL, serverUrl);
        server.serverUrl = serverUrl;
    }

    public String getUsername() throws PersistentStoreException {
        return loadString(SDK_TABLE, SERVER_USERNAME);
    }

    public void saveServerUsername(String username) throws PersistentStoreException {
        // Same order as the URL: the client only gets the username after the store accepted it.
        saveString(SERVER_USERNAME, username);
        server.setUsername(username);
    }

    public String getPassword() throws PersistentStoreException {
        return loadString(SDK_TABLE, SERVER_PASSWORD);
    }

    public void saveServerPassword(String password) throws PersistentStoreException {
        saveString(SERVER_PASSWORD, password);
        server.setPassword(password);
    }

    public byte[] getDeviceId() throws PersistentStoreException {
        // Returned as the raw record, with no charset conversion, and null when none is stored.
        return store().loadRecord(SDK_TABLE, DEVICE_ID);
    }

    public void saveDeviceId(byte[] deviceId) throws PersistentStoreException {
        save(SDK_TABLE, DEVICE_ID, deviceId);
    }

    public boolean isUserRegistered() throws PersistentStoreException {
        byte[] record = store().loadRecord(SDK_TABLE, USER_REGISTERED);
        // True only when a record exists, is non-empty and starts with 1; a missing record, an
        // empty one or a stored 0 all read as false.
        return record != null && record.length > 0 && record[0] == 1;
    }

    public void saveUserRegistered(boolean registered) throws PersistentStoreException {
        // False is stored as a byte 0 rather than deleted, which the getter still reads as false.
        save(SDK_TABLE, USER_REGISTERED, new byte[] { (byte) (registered ? 1 : 0) });
    }

    public String getConfigParam(String key) throws PersistentStoreException {
        return loadString(CONFIG_TABLE, key);
    }

    public void setConfigParam(String key, String value) throws PersistentStoreException {
        save(CONFIG_TABLE, key, (value == null) ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stored list, Java-serialized as one record; an empty list when none is stored.
     */
    @SuppressWarnings("unchecked")
    public List<WalletApplication> loadWalletApplications() throws PersistentStoreException {
        byte[] record = store().loadRecord(SDK_TABLE, WALLET_APPLICATIONS);
        if (record == null) {
            return new ArrayList<>();
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record));
            // Copied into a new ArrayList so callers get a list they can change, whatever list
            // type was deserialized.
            return new ArrayList<>((List<WalletApplication>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            // Deserialization errors are rethrown as the store's exception type, keeping only the
            // message text.
            throw new PersistentStoreException("Issue reading wallet applications: " + e.getMessage());
        }
    }

    public void saveWalletApplications(List<WalletApplication> walletApplications) throws PersistentStoreException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // An ArrayList copy is written, so the record holds an ArrayList whatever list the
            // caller passes.
            out.writeObject(new ArrayList<>(walletApplications));
            // Closing flushes the object stream's buffer; without it toByteArray could return an
            // incomplete record.
            out.close();
            save(SDK_TABLE, WALLET_APPLICATIONS, bytes.toByteArray());
        } catch (IOException e) {
            throw new PersistentStoreException("Issue writing wallet applications: " + e.getMessage());
        }
    }

    public WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier)
            throws PersistentStoreException, WalletApplicationNotFoundException {
        // The whole list is loaded and deserialized on every lookup; the first entry matching both
        // id and qualifier wins, so door with 7 finds the app stored with qualifier 7 while door
        // with 8 throws.
        for (WalletApplication walletApplication : loadWalletApplications()) {
            if (walletApplication.getWalletAppId().equals(walletAppId) && walletApplication.getQualifier() == qualifier) {
                return walletApplication;
            }
        }
        throw new WalletApplicationNotFoundException(walletAppId, qualifier);
    }

    public void saveWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException {
        // One marker byte per app, stored under the id joined to its qualifier, so door and 7 give
        // the id door_7.
        save(ACTIVE_TABLE, walletAppId + "_" + qualifier, new byte[] { 1 });
    }

    public void removeWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException {
        save(ACTIVE_TABLE, walletAppId + "_" + qualifier, null);
    }

    public void removeAllActiveWalletApplications() throws PersistentStoreException {
        // Removes every marker in the active table in one call; the wallet application list in
        // SDK_TABLE is left as it is.
        store().deleteRecords(ACTIVE_TABLE);
    }
}

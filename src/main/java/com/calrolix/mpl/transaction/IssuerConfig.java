/*
 * Keeps an issuer's socket URL and last-update time for one card, backed by persistent-store
 * records under a key built from the card challenge. load reads the stored six address bytes and
 * falls back to the card's passcode bytes when none are stored. The constructor formats those
 * bytes and loads the update time, stamping the current time when none is stored. setUrl and
 * recordUpdate change the in-memory value first and then save it. Store failures are swallowed, so
 * memory can hold values that the store lacks.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.mpl.pal.PalInstanceData;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

/**
 * Handles the storage and retrieval of the issuer configuration
 * (URL and time of the latest update).
 */
public class IssuerConfig {

    private long lastUpdate = 0;
    private String url;
    private String storeKey;

    private IssuerConfig( PersistentStore persistentStore, String storeKey, final byte[] iacBytes ) {
        this.storeKey = storeKey;
        this.url = formatSocketUrl(iacBytes);


        byte dateTimeBytes[] = null;
        try {
            // A missing record and a store failure both leave dateTimeBytes null, so either case
            // takes the recordUpdate branch.
            dateTimeBytes = persistentStore.loadRecord(storeKey, "LATEST_UPDATE");
        } catch (PersistentStoreException e) {
        }
        if (dateTimeBytes != null) {
            // Reads all stored bytes as one big-endian long, matching the eight bytes that
            // recordUpdate writes.
            lastUpdate = ByteArray.getLongBE(dateTimeBytes, 0, dateTimeBytes.length);
        } else {
            recordUpdate();
        }
    }

    public static IssuerConfig load( final PalInstanceData card )
            throws SeConnectionException {
        // The challenge is hex-encoded with no separator, so the record names depend on the card's
        // challenge bytes.
        final String storeKey = "issuer_configuration_" + ByteArray.bytesToHexString(card.getChallenge(),"");
        PersistentStore persistentStore = null;

        byte[] configBytes = null;
        try{
          persistentStore = Platform.getInstance().getPersistentStore();
          configBytes = Platform.getInstance().getPersistentStore().loadRecord( storeKey, "ISSUER_URL" );
        }catch( PersistentStoreException pse ){

        }
        if (configBytes == null) {
            // The passcode bytes are then used as address bytes, so they must hold at least six
            // bytes for formatSocketUrl.
            configBytes = card.getPasscodeBytes();
        }

        return new IssuerConfig(persistentStore, storeKey, configBytes);
    }

    private static String formatSocketUrl( final byte[] bytes ){
        String url = "socket://";

        String l1 = Integer.toString(bytes[0] & 0xFF);
        String l2 = Integer.toString(bytes[1] & 0xFF);
        String l3 = Integer.toString(bytes[2] & 0xFF);
        String l4 = Integer.toString(bytes[3] & 0xFF);
        String port = Integer.toString(ByteArray.getShortBE(bytes, 4));

        url += l1 + "." + l2 + "." + l3 + "." + l4 + ":" + port;

        return url;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Sets the URL from six bytes of the source array, the first four
     * being the IP address and the last two the port number, and stores
     * those bytes.
     *
     * @param source
     *            The array holding the six address bytes
     *
     * @param offset the offset of the address bytes in the source
     */
    public void setUrl(final byte[] source, final int offset) {

        final byte baArr[] = new byte[6];
        // Copying exactly six bytes keeps the saved record and the formatted URL identical. source
        // must hold offset+6 bytes.
        System.arraycopy(source, offset, baArr, 0, 6);

        url = formatSocketUrl( baArr );

        try {
            Platform.getInstance().getPersistentStore().saveRecord(storeKey, "ISSUER_URL", baArr);
        } catch (PersistentStoreException pse) {
        }
    }

    public long getLastUpdate(){
        return lastUpdate;
    }

    public void recordUpdate() {
        this.lastUpdate = System.currentTimeMillis();

        // Saved as eight big-endian bytes, which the constructor reads back into lastUpdate on the
        // next load.
        final byte[] dateTimeBytes = new byte[8];
        ByteArray.putLongBE(lastUpdate, dateTimeBytes, 0x00);

        try {
            Platform.getInstance().getPersistentStore().saveRecord(storeKey, "LATEST_UPDATE", dateTimeBytes);
        } catch (PersistentStoreException pse) {
        }
    }
}

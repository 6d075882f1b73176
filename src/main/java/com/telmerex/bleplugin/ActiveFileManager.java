/*
 * Keeps the list of active key files and keeps the BLE side in step with it. Entries are looked up
 * in a KeyFileStorage registry by wallet customer app id and file type, then added to or removed
 * from a shared list. Each change is mirrored by enabling or disabling a numeric project on the
 * BleCommunicator singleton, taken from the first four bytes of the hex file id. Both public
 * operations are synchronized on the single instance from getInstance, so list edits and the
 * matching BLE calls from different threads do not interleave.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.util.ArrayList;
import java.util.Iterator;

public class ActiveFileManager
{
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference
     * before the constructor has finished.
     */
    private static volatile ActiveFileManager instance = null;
    private KeyFileStorage registry;
    /**
     * Raw list of FileEntry objects; it is only read or changed from inside the synchronized
     * activate and deactivate, and that lock also covers the unsynchronized findActiveFile helper.
     */
    private ArrayList activeFiles;

    /**
     * Linear scan by exact string match on fileId; returns the first match or null, which lets
     * activate avoid adding the same id twice.
     */
    private FileEntry findActiveFile(String fileId)
    {
        FileEntry result = null;

        Iterator<FileEntry> it = activeFiles.iterator();
        while(it.hasNext())
        {
            FileEntry entry = it.next();
            if(entry.getFileId().equals(fileId))
            {
                result = entry;
                break;
            }
        }
        return result;
    }

    private ActiveFileManager()
    {
        activeFiles = new ArrayList();
        this.registry = new KeyFileStorage();
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static ActiveFileManager getInstance() {
        if (instance == null) {
            synchronized (ActiveFileManager.class) {
                if (instance == null) {
                    instance = new ActiveFileManager();
                }
            }
        }
        return instance;
    }


    /**
     * With a walletCustomerAppId, adds that one file if its id is not already active; an id that
     * is already active is ignored. With null, replaces the active list with every registry entry
     * and enables each one. Throws BleException -100 or -200 when the lookup fails.
     */
    public synchronized void activate(String walletCustomerAppId, int fileType)
    {
        if (walletCustomerAppId != null)
        {
            FileEntry nfo =  this.registry.findEntry(walletCustomerAppId, fileType);
            if (nfo == null)
            {
                throw new BleException(-100, "File to activate not found.");
            }

            // Matched by the registry's fileId rather than the app id, so a second app id that
            // resolves to an already active file changes nothing.
            FileEntry active = this.findActiveFile(nfo.getFileId());
            if (active == null)
            {
                active = new FileEntry();
                active.setFileId(nfo.getFileId());
                active.setWalletCustomerAppId(walletCustomerAppId);
                active.setFileType(fileType);

                // Added before the BLE call so the catch block can remove exactly this entry again
                // if enabling fails.
                this.activeFiles.add(active);

                // Only the first four bytes count: for example an id starting "0000002A" gives
                // project 42 whatever digits follow.
                int fileId = ByteUtils.hexToInt(nfo.getFileId());
                try  {
                    BleCommunicator.getInstance().enableProject(fileId);
                }
                catch (Exception e) {
                    this.activeFiles.remove(active);
                    throw new BleException(e);
                }

                // Reached only after enabling succeeded; the session key is the full byte form of
                // the hex id, e.g. 32 hex digits give 16 bytes.
                if(SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BleCommunicationMode.BLECommunicationModePreselectFile) {
                    byte[] uuid = ByteUtils.hexToBytes(nfo.getFileId());
                    BleCommunicator.getInstance().getCodec().setSessionKey(uuid);
                }
            }
        }
        else
        {
            ArrayList<FileEntry> files = registry.listEntries();
            if(files == null)
            {
                throw new BleException(-200, "Inventory failed.");
            }

            // The list is rebuilt from scratch; if one enable fails, entries enabled before it
            // stay active, the failing one is removed and later ones are never added.
            this.activeFiles.clear();
            Iterator<FileEntry> it = files.iterator();
            while(it.hasNext())
            {
                FileEntry entry = it.next();
                activeFiles.add(entry);

                int fileId = ByteUtils.hexToInt(entry.getFileId());
                try {
                    BleCommunicator.getInstance().enableProject(fileId);
                }
                catch(Exception e)
                {
                    activeFiles.remove(entry);
                    throw new BleException(e);
                }
            }
        }
    }

    /**
     * With a walletCustomerAppId, removes that file and disables its numeric id once no remaining
     * entry shares it. With null, disables every active id and then clears the list.
     */
    public synchronized void deactivate(String walletCustomerAppId, int fileType)
    {
        if (walletCustomerAppId != null) {
            FileEntry nfo = this.registry.findEntry(walletCustomerAppId, fileType);
            if (nfo == null) {
                throw new BleException(-100, "File to activate not found.");
            }

            FileEntry active = this.findActiveFile(nfo.getFileId());
            if (active != null) {
                activeFiles.remove(active);

                int fileId = ByteUtils.hexToInt(active.getFileId());
                // Several hex ids can map to the same numeric project, e.g. ids sharing their
                // first eight digits, so the project stays enabled while any remaining entry still
                // maps to it.
                boolean found = false;
                Iterator<FileEntry> it = this.activeFiles.iterator();
                while (it.hasNext()) {
                    if (ByteUtils.hexToInt(it.next().getFileId()) == fileId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    try {
                        BleCommunicator.getInstance().disableProject(fileId);
                    } catch (SeConnectionException e) {
                        throw new BleException(e);
                    }
                }
            }
        }
        else
        {
            // A failing disable throws at once, leaving the list uncleared and later projects
            // still enabled; entries sharing a numeric project disable it once per entry.
            Iterator<FileEntry> it = activeFiles.iterator();
            while(it.hasNext())
            {
                FileEntry entry  = it.next();
                int fileId = ByteUtils.hexToInt(entry.getFileId());
                try
                {
                    BleCommunicator.getInstance().disableProject(fileId);
                }
                catch (Exception e)
                {
                    throw new BleException(e);
                }
            }

            this.activeFiles.clear();
        }
    }
}

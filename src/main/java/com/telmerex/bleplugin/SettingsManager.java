package com.telmerex.bleplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.telmerex.ble.BleLib.lib.BleLibTypes;
import com.telmerex.ble.extensions.SdkListener;

import java.util.Date;
import java.util.LinkedList;

/**
 * Holds process-wide plugin settings in a lazily created singleton: version bytes, BLE
 * communication mode, the last APDU time, the device id and a FIFO queue of IDC message bytes.
 * Setters that take a string map it case-insensitively, do nothing on null and throw BleException
 * -102 on unknown values. The mode, power-level and RSSI setters also act on ActiveFileManager or
 * BleCommunicator, not only on fields here. setContext must be called before loadDeviceId or
 * setDeviceId, since it creates the preferences both use.
 */
public class SettingsManager
{
    public static final String                     COMMUNICATION_MODE_PRESELECT_FILE = "preselected_file";
    public static final String                     COMMUNICATION_MODE_ALL_FILES = "all_files";
    public static final int                        MIN_RSSI_VALUE = -60;

    private static volatile SettingsManager        instance = null;
    private byte                                   versionNumber[];
    /**
     * Raw list of byte arrays: addMessageToQueue appends at the end and getNextMessageFromQueue
     * removes from the front.
     */
    private LinkedList                             messageQueue = new LinkedList();
    private BleCommunicationMode                   communicationMode;
    private Date                                   lastApduTime;
    private byte                                   deviceId[];
    private Context                                context;
    private SdkListener                            sdkListener;
    private SharedPreferences                      preferences;


    public enum BleCommunicationMode
    {
        BLECommunicationModePreselectFile,
        BLECommunicationModeAllFiles
    }

    private SettingsManager()
    {
        String s = "0.1.0.90";
        String[] strs = s.split("\\.");
        versionNumber = new byte[4];

        for (int i = 0; (i < strs.length) && (i < versionNumber.length); i++) {
            versionNumber[i] = Byte.valueOf(strs[i]);
        }

        // Starts in preselect mode without calling ActiveFileManager; the setter below is what
        // syncs activation.
        communicationMode = BleCommunicationMode.BLECommunicationModePreselectFile;

    }

    public static SettingsManager getInstance()
    {
        if (instance == null) {
            synchronized(SettingsManager.class) {
                if(instance == null) {
                    instance=new SettingsManager();
                }
            }
        }
        return instance;
    }


    public void                             addMessageToQueue(byte data[])
    {
        messageQueue.add(data);
    }

    public void                             clearMessageQueue()
    {
        messageQueue.clear();
    }

    public BleCommunicationMode             getBLECommunicationMode()
    {
        return communicationMode;
    }

    public Context                          getContext()
    {
        return context;
    }

    public Date                             getLastAPDUTime()
    {
        return lastApduTime;
    }

    /**
     * An empty queue gives a zero-length array rather than null, so a caller can tell "no message"
     * by length 0.
     */
    public byte[]                           getNextMessageFromQueue()
    {
        if (messageQueue.size() == 0) {
            return new byte[0];
        }

        return (byte[])messageQueue.removeFirst();
    }

    public SdkListener                      getSdkListener()
    {
        return sdkListener;
    }

    /**
     * Returns a copy, so callers can't change the stored id; null means no id was loaded or set.
     */
    public byte[]                           getUniqueDeviceID()
    {
        if(deviceId == null)
            return null;
        else {
            return deviceId.clone();
        }
    }

    public byte[]                           getVersionNumber()
    {
        if(versionNumber == null)
            return null;
        else
        {
            return versionNumber.clone();
        }
    }

    /**
     * Reads the Base64 id saved by setDeviceId; an absent or empty value leaves deviceId as it
     * was.
     */
    public void loadDeviceId()
    {
        String s = preferences.getString("deviceId", "");

        if(!s.equalsIgnoreCase("")) {
            deviceId = Base64.decode(s, Base64.DEFAULT);
        }
    }

    /**
     * All-files mode calls activate(null, 0) and preselect mode calls deactivate(null, 0) on
     * ActiveFileManager, so selecting a mode also changes which files are active.
     */
    public void setBLECommunicationMode(BleCommunicationMode mode)
    {
        communicationMode = mode;
        if(communicationMode == BleCommunicationMode.BLECommunicationModeAllFiles)
        {
            ActiveFileManager.getInstance().activate(null, 0);
        }
        else if(communicationMode == BleCommunicationMode.BLECommunicationModePreselectFile)
        {
            ActiveFileManager.getInstance().deactivate(null, 0);
        }
        communicationMode = mode;
    }

    /**
     * Maps "preselected_file" or "all_files", in any case, to a mode and applies it; null does
     * nothing and any other text throws -102 before the mode changes.
     */
    public void setBLECommunicationModeAsString(String communicationMode)
    {
        if(communicationMode != null)
        {
            BleCommunicationMode mode;
            if(communicationMode.equalsIgnoreCase(COMMUNICATION_MODE_PRESELECT_FILE))
            {
                mode = BleCommunicationMode.BLECommunicationModePreselectFile;
            }
            else if(communicationMode.equalsIgnoreCase(COMMUNICATION_MODE_ALL_FILES))
            {
                mode = BleCommunicationMode.BLECommunicationModeAllFiles;
            }
            else
            {
                String errorMessage = "CONFIG_PARAM_UPDATED: fileselectionmode is not a useful value: " + communicationMode;
                throw new BleException(-102, errorMessage);
            }

            setBLECommunicationMode(mode);
        }
    }

    public void setContext(Context cntx)
    {
        context = cntx;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps a copy in memory and saves the Base64 text to preferences with apply(), which writes
     * asynchronously; null is ignored.
     */
    public void setDeviceId(byte newId[]) {
        if(newId != null) {
            deviceId = newId.clone();
            preferences.edit().putString("deviceId", Base64.encodeToString(newId, Base64.DEFAULT)).apply();
        }
    }

    public void setLastAPDUTime(Date time)
    {
        lastApduTime = time;
    }

    /**
     * Maps "high", "medium", "low" or "ultralow", in any case, to a BLE transmit power and applies
     * it; null does nothing and other text throws -102.
     */
    public void setPowerLevelAsString(String value)
    {
        if(value != null)
        {
            BleLibTypes.PowerLevel powerLevel;
            if(value.equalsIgnoreCase("high"))
            {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelHigh;
            }
            else if(value.equalsIgnoreCase("medium"))
            {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelMedium;
            }
            else if(value.equalsIgnoreCase("low"))
            {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelLow;
            }
            else if(value.equalsIgnoreCase("ultralow"))
            {
                powerLevel = BleLibTypes.PowerLevel.BleLibPowerLevelUltraLow;
            }
            else
            {
                String errorMessage = "PowerLevel has an unknown value: " + value;
                throw new BleException(-102, errorMessage);
            }

            BleCommunicator.getInstance().setTxPower(powerLevel);
        }
    }

    /**
     * Parses a decimal int such as "-70" into -70 and passes it to the BLE communicator as the
     * minimum RSSI; null does nothing and text such as "abc" throws -102.
     */
    public void setRSSIAsString(String value)
    {
        if(value != null) {
            int intValue;
            try {
                intValue = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {
                String errorMessage = "RSSI cannot be converted to an integer value: " + value;
                throw new BleException(-102, errorMessage);
            }

            BleCommunicator.getInstance().setMinRssi(intValue);
        }
    }

    public void setSdkListener(SdkListener listener)
    {
        sdkListener = listener;
    }
};

/*
 * Adapts the plugin to the SeConnection interface: exchange passes each command's bytes to one
 * ApduProcessor, returns its response unchanged and logs both sides as JSON. The constructor sets
 * up the shared settings first, creates the storage folder, starts the BLE library and then
 * applies the host's stored config values. The other interface methods do nothing or return fixed
 * values.
 */
package com.telmerex.bleplugin;

import android.content.Context;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeListener;
import com.telmerex.ble.extensions.SdkListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginConnection implements SeConnection {


    private final ApduProcessor apduProcessor;

    /**
     * setContext must come before loadDeviceId, because it creates the shared preferences that
     * loadDeviceId reads; the listener must be set before the config reads below use it.
     */
    public PluginConnection(Context context, SdkListener listener) {

        SettingsManager.getInstance().setContext(context);
        SettingsManager.getInstance().loadDeviceId();
        SettingsManager.getInstance().setSdkListener(listener);

        KeyFileStorage storage = new KeyFileStorage();
        storage.createStorageFolder();

        BleCommunicator.getInstance().startBleLib();

        apduProcessor = new ApduProcessor();

        // Each config value sits in its own try, so a rejected value, such as an unknown
        // fileselectionmode raising BleException -102, is printed and the other values are still
        // applied.
        try {
            String str = SettingsManager.getInstance().getSdkListener().getConfigParam("fileselectionmode");
            if(str != null) {
                SettingsManager.getInstance().setBLECommunicationModeAsString(str);
            } else {
                // Without a stored fileselectionmode the mode is set explicitly to preselect,
                // which also runs the matching deactivate in ActiveFileManager.
                SettingsManager.getInstance().setBLECommunicationMode(SettingsManager.BleCommunicationMode.BLECommunicationModePreselectFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String str = SettingsManager.getInstance().getSdkListener().getConfigParam("rssi");
            // A null rssi or powerlevel is ignored by the setters, so an absent value leaves the
            // BLE setting unchanged.
            SettingsManager.getInstance().setRSSIAsString(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String str = SettingsManager.getInstance().getSdkListener().getConfigParam("powerlevel");
            SettingsManager.getInstance().setPowerLevelAsString(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void close(String aid) {

    }

    @Override
    public void deregisterListener(String aid) {

    }

    @Override
    public void enableContactlessInterface(boolean enabled) {

    }

    @Override
    public byte[] exchange(String aid, byte[] command) {

        byte[] response = apduProcessor.processApdu(command);

        try {

            // Both sides are parsed again only for logging; if either is not valid JSON, the whole
            // block is skipped and the response is still returned.
            JSONObject cmdJson = JsonMessages.parseJson(command);
            JSONObject rspJson =  JsonMessages.parseJson(response);

            LogManager.getInstance().writeToLog("---------", LogManager.PLUGIN_TAG);
            LogManager.getInstance().writeToLog("COMMAND: " + maskKeyFields(cmdJson), LogManager.PLUGIN_TAG);
            LogManager.getInstance().writeToLog("", LogManager.PLUGIN_TAG);
            LogManager.getInstance().writeToLog("RESPONSE: " + maskKeyFields(rspJson), LogManager.PLUGIN_TAG);
            LogManager.getInstance().writeToLog("---------", LogManager.PLUGIN_TAG);

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Returns the JSON text with keyRO and keyRW replaced by "***". It works on a copy built from
     * the text, so the caller's object is left as it was.
     */
    private static String maskKeyFields(JSONObject json) throws JSONException {
        JSONObject copy = new JSONObject(json.toString());
        String[] keyFields = {"keyRO", "keyRW"};
        for (String field : keyFields) {
            if (copy.has(field)) {
                copy.put(field, "***");
            }
        }
        return copy.toString();
    }

    @Override
    public byte[] getSelectResponse(String aid) {
        // Returns an empty select response for every aid.
        return new byte[0];
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isCallingBackSupported() {
        return false;
    }

    @Override
    public boolean isWakeupOnEventSupported() {
        return false;
    }

    @Override
    public void open(String aid) {

    }

    @Override
    public void registerListener(String aid, SeListener seListener) {
    }

    @Override
    public void release() {

    }

}

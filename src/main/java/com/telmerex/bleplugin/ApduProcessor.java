/*
 * Turns each command, received as JSON bytes, into a JSON response as bytes. processApdu parses
 * the bytes, parseCommand checks and copies the fields each operation needs into a TelmerexFile,
 * and a switch hands that to one handler per operation. Handlers that need fields parseCommand
 * does not copy get the raw JSONObject instead. Errors raised as BleException or JSONException
 * turn into numeric status responses: unparsable input gives -200, missing keys -202, bad types or
 * values -102, and other codes come from the storage or manager that threw. File reads, writes and
 * deletes go through the one KeyFileStorage held by the instance, while settings, logs and
 * activation go through shared singletons.
 */
package com.telmerex.bleplugin;

import android.util.Base64;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ApduProcessor
{
    /**
     * Storage for key files, used by the READ, WRITE, DELETE and INVENTORY paths of this instance.
     */
    private KeyFileStorage fileStore;

    public ApduProcessor()
    {
        fileStore = new KeyFileStorage();
    }

    private static byte[] getVersionInfo()
    {
        byte ver[] = SettingsManager.getInstance().getVersionNumber();
        String verStr = Byte.toString(ver[0]) + "." + Byte.toString(ver[1]) + "." + Byte.toString(ver[2]) + "." + Byte.toString(ver[3]);
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("version", verStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JsonMessages.toBytes(jsonObj);
    }

    /**
     * Stores a parsed WRITE command, registers its project with the BLE layer and, in all-files
     * mode, activates it. A BleException from any step becomes a status response holding its error
     * code.
     */
    private byte[] handleWrite(TelmerexFile telmerex)
    {
        byte[] apduRsp;

        try {
            //Only write the file, if the precondition is not set, or is fulfilled
            if(telmerex.getPrecondition() != null)
            {
                // With a precondition in the request, the stored file must exist and its stored
                // precondition must match before anything is written.
                TelmerexFile oldTelmerex = fileStore.loadKeyDataWithPrecondition(telmerex.getFilename());

                // Arrays.equals is true only for equal contents or both null, so a stored file
                // that has no precondition fails this check against any non-null request
                // precondition.
                if(!Arrays.equals(telmerex.getPrecondition(), oldTelmerex.getPrecondition()))
                {
                    throw new BleException(-2, "Error in WRITE: precondition is different, so do not write anything");
                }
            }

            // The file is stored before addProject and activation run, so an error status from
            // those later steps comes back after the new data is already saved.
            fileStore.saveKeyData(telmerex);

            byte[] fileNameBytes = telmerex.getFilename();
            String fileNameHex = ByteUtils.toHex(fileNameBytes);
            // The filename bytes, turned into hex text and then into an int, serve as the project
            // number passed to the BLE communicator.
            int projectNumber = ByteUtils.hexToInt(fileNameHex);
            try {
                 // Any exception here, checked or not, is wrapped in a BleException so that the
                 // catch below turns it into a status response.
                 BleCommunicator.getInstance().addProject(projectNumber);
            } catch(Exception e) {
                throw new BleException(e);
            }

            // In preselect mode the file is stored but not activated; it then needs its own
            // ACTIVATE command.
            if(SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BleCommunicationMode.BLECommunicationModeAllFiles) {
                ActiveFileManager.getInstance().activate(telmerex.getName(), telmerex.getMode());
            }

            apduRsp = JsonMessages.okResponse();

        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
        }

        return apduRsp;
    }

    /**
     * Decodes with Base64.DEFAULT. Android's decoder throws IllegalArgumentException on malformed
     * input, and that becomes a BleException with code -102 whose message names the JSON key, so
     * the log shows which field was bad.
     */
    public static byte[] decodeBase64(String str, String key)
    {
        byte retval[];
        try {
            retval = Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException iae) {
            String errorMessage = String.format("'%s' in the json string has a non-base64 format", key);
            throw new BleException(-102, errorMessage);
        }

        return retval;
    }

    /**
     * Applies fileselectionmode, rssi and powerlevel, each only when present, with keys matched
     * case-insensitively. The settings are applied one at a time, so when rssi fails, a
     * fileselectionmode earlier in the same message has already taken effect. A present value that
     * is not a string gives -102, and the setters throw -102 for values they can't map.
     */
    private byte[] applyConfig(JSONObject jsonData)
    {
        byte apduRsp[];

        try {

            // A JSON null value comes back as a non-null object that is not a String, so it is
            // reported as "not a string" instead of being skipped.
            Object value = findJsonValue(jsonData, "fileselectionmode");
            if (value != null) {
                if (!(value instanceof String)) {
                    LogManager.getInstance().writeToLog("CONFIG_PARAM_UPDATED: 'fileselectionmode' is not a string", LogManager.PLUGIN_TAG);
                    apduRsp = JsonMessages.statusResponse(-102);
                    return apduRsp;
                }

                String communicationMode =(String)value;
                // Switching the mode also activates or deactivates files through
                // ActiveFileManager, so this line does more than record a setting.
                SettingsManager.getInstance().setBLECommunicationModeAsString(communicationMode);
            }

            value = findJsonValue(jsonData, "rssi");
            if (value != null) {
                if (!(value instanceof String)) {
                    LogManager.getInstance().writeToLog("CONFIG_PARAM_UPDATED: 'rssi' is not a string", LogManager.PLUGIN_TAG);
                    apduRsp = JsonMessages.statusResponse(-102);
                    return apduRsp;
                }

                String rssiValue =(String)value;
                SettingsManager.getInstance().setRSSIAsString(rssiValue);
            }

            value = findJsonValue(jsonData, "powerlevel");
            if (value != null) {
                if (!(value instanceof String)) {
                    LogManager.getInstance().writeToLog("CONFIG_PARAM_UPDATED: 'powerlevel' is not a string", LogManager.PLUGIN_TAG);
                    apduRsp = JsonMessages.statusResponse(-102);
                    return apduRsp;
                }

                String powerLevel =(String)value;
                SettingsManager.getInstance().setPowerLevelAsString(powerLevel);
            }

            apduRsp = JsonMessages.okResponse();
        } catch(BleException e) {
            LogManager.getInstance().writeToLog("CONFIG_PARAM_UPDATED: " + e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
        }

        return apduRsp;
    }

    /**
     * Answers {"supported":1} when the BLE communicator reports support and {"supported":0}
     * otherwise; a JSONException from put is only printed.
     */
    private static byte[] bluetoothSupportedResponse()
    {
        int isSupportedInt = BleCommunicator.getInstance().isBleSupported()?1:0;

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("supported", isSupportedInt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JsonMessages.toBytes(jsonObj);
    }

    /**
     * Loads the stored file named in the command and wraps it in a response. A load failure comes
     * back as a status response with the BleException's code.
     */
    private byte[] handleRead(TelmerexFile telmerex)
    {
        byte[] apduRsp;

        try {
            TelmerexFile file = fileStore.loadKeyDataWithPrecondition(telmerex.getFilename());

            apduRsp = JsonMessages.apduResponse(file, 0);

        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
        }

        return apduRsp;
    }

    /**
     * Stores the Base64-decoded deviceId in SettingsManager, which also writes it to shared
     * preferences. A missing key gives -202, and any exception during decoding or storing gives
     * -102.
     */
    private static byte[] handleSetDeviceId(JSONObject jsonData)
    {
        byte apduRsp[];
        // has() is true even for a JSON null, and such a value then fails in getBase64Field and is
        // reported as -102.
        if (!jsonData.has("deviceId")) {
            LogManager.getInstance().writeToLog("'deviceId' is not defined", LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(-202);
            return apduRsp;
        }

        try {
            byte id[] = getBase64Field(jsonData, "deviceId");
            SettingsManager.getInstance().setDeviceId(id);
        } catch (Exception e) {
            LogManager.getInstance().writeToLog("'deviceId' has an invalid value", LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(-102);
            return apduRsp;
        }
        apduRsp = JsonMessages.okResponse();
        return apduRsp;
    }

    /**
     * Returns the decoded bytes of a Base64 string field. A missing key throws JSONException from
     * get, which is rethrown as -102; a value of any other type, a number for example, gives -102
     * with a "not a string" message.
     */
    private static byte[] getBase64Field(JSONObject jsonObj, String key)
    {
        String strData = null;
        try {
            Object obj = jsonObj.get(key);

            if (!(obj instanceof String)) {
                LogManager.getInstance().writeToLog(String.format("'%s' is not a string", key), LogManager.PLUGIN_TAG);
                String errorMessage = String.format("'%s' is not a string", key);
                throw new BleException(-102, errorMessage);
            }

            // The instanceof check above guarantees a String here, so getString returns the value
            // as stored.
            strData = jsonObj.getString(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
            LogManager.getInstance().writeToLog(String.format("'%s' has an invalid value", key), LogManager.PLUGIN_TAG);
            throw new BleException(-102, e);
        }

        return decodeBase64(strData, key);
    }

    /**
     * Deletes a stored file after an optional precondition check. It then looks up the file's
     * entry, deactivates it using the entry's walletCustomerAppId and file type, and removes it
     * from storage. An unknown filename gives -100, a failed delete gives -200, and other failures
     * give their BleException code.
     */
    private byte[] deleteFile(TelmerexFile telmerex)
    {
        byte apduRsp[];
        try {
            //Only delete the file, if the precondition is not set, or is fulfilled
            if(telmerex.getPrecondition() != null)
            {
                TelmerexFile oldTelmerex = fileStore.loadKeyDataWithPrecondition(telmerex.getFilename());

                if(!Arrays.equals(telmerex.getPrecondition(), oldTelmerex.getPrecondition()))
                {
                    throw new BleException(-2, "Error in DELETE: precondition is different, so do not delete anything");
                }
            }

            String hexKey = ByteUtils.toHex(telmerex.getFilename());
            // Storage entries are keyed by the hex form of the filename bytes, the same form
            // handleWrite uses to derive the project number.
            FileEntry fe = fileStore.findEntry(hexKey);
            if (fe == null) {
                throw new BleException(-100, "Error in DELETE: filename was not found in the database");
            }

            try {
                // Deactivation runs before the delete, so when it fails the file stays in storage.
                ActiveFileManager.getInstance().deactivate(fe.getWalletCustomerAppId(), fe.getFileType());
            } catch(Exception e) {
                throw new BleException(e);
            }

            boolean result = fileStore.deleteFile(hexKey);
            if (!result) {
                apduRsp = JsonMessages.statusResponse(-200);
                return apduRsp;
            }

            apduRsp = JsonMessages.okResponse();

        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
        }

        return apduRsp;
    }

    /**
     * Needs both "code" and "data". It decodes the Base64 data and appends the bytes to the
     * SettingsManager message queue, where getNextMessageFromQueue hands them out in arrival
     * order. A missing key gives -202; a bad data value gives the BleException code, normally
     * -102.
     */
    private static byte[] handleIdcMessage(JSONObject jsonData)
    {
        byte apduRsp[];

        if (!jsonData.has("code")) {
            LogManager.getInstance().writeToLog("'code' is not defined", LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(-202);
            return apduRsp;
        }

        if(!jsonData.has("data")) {
            LogManager.getInstance().writeToLog("'data' is not defined", LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(-202);
            return apduRsp;
        }

        try {
            byte[] data = getBase64Field(jsonData, "data");

            SettingsManager.getInstance().addMessageToQueue(data);
        } catch(BleException bleEx){
            return JsonMessages.statusResponse(bleEx.getErrorCode());
        }

        apduRsp = JsonMessages.okResponse();
        return apduRsp;
    }

    /**
     * Validates the JSON for each operation and copies the fields into a TelmerexFile. Missing
     * required keys give -202; wrong types or values give -102.
     */
    private static TelmerexFile parseCommand(JSONObject jsonData)
    {
        TelmerexFile telmerex;
        try {

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // is reported as -201.
            if(jsonData.isNull("operation") == true) {
                throw new BleException(-201, "No 'operation' key defined in the JSON string");
            }

            telmerex = new TelmerexFile(jsonData.getString("operation"));

            // Only READ, WRITE and DELETE name a file; the other operations ignore any filename
            // sent with them.
            if((telmerex.getOperation() == OperationType.WRITE) ||
               (telmerex.getOperation() == OperationType.READ) ||
               (telmerex.getOperation() == OperationType.DELETE))
            {
                if(jsonData.isNull("filename") == true)
                {
                    throw new BleException(-202, "No 'filename' key defined in the json string");
                }

                byte tempBuffer[] = getBase64Field(jsonData, "filename");
                telmerex.setFilename(tempBuffer);
            }

            if(telmerex.getOperation() == OperationType.WRITE) {
                if(jsonData.isNull("walletCustomerAppId") == true) {
                    throw new BleException(-202, "No 'walletCustomerAppId' key defined in the json string");
                }

            }

            // Any operation may carry walletCustomerAppId and it is copied when present, but only
            // WRITE requires it.
            if(jsonData.isNull("walletCustomerAppId") == false) {

                if (!(jsonData.get("walletCustomerAppId") instanceof String)) {
                    throw new BleException(-102, "'walletCustomerAppId' key is not a string");
                }
                String walletCustomerAppId = jsonData.getString("walletCustomerAppId");
                telmerex.setName(walletCustomerAppId);
            }

            if((telmerex.getOperation() == OperationType.WRITE) ||
               (telmerex.getOperation() == OperationType.ACTIVATE) ||
               (telmerex.getOperation() == OperationType.DEACTIVATE))
            {
                if(jsonData.isNull("qualifier") == true)
                {
                    // ACTIVATE and DEACTIVATE may leave out the qualifier only when no
                    // walletCustomerAppId was given; WRITE always needs one.
                    if((telmerex.getOperation() != OperationType.ACTIVATE && telmerex.getOperation() != OperationType.DEACTIVATE) || (telmerex.getName() != null))
                        throw new BleException(-202, "No 'qualifier' key defined in the json string");
                }

                // getInt fails on a non-numeric value, and also on an explicit null that got past
                // the check above, and either case becomes -102.
                if(jsonData.has("qualifier")) {
                    try {
                        int mode = jsonData.getInt("qualifier");
                        telmerex.setMode(mode);
                    } catch (JSONException jsonEx) {
                        throw new BleException(-102, jsonEx.getMessage());
                    }
                }
            }

            if(telmerex.getOperation() == OperationType.WRITE) {
                if(jsonData.isNull("keyRO") == true) {
                    throw new BleException(-202, "No valid 'keyRO' key defined in the json string");
                }

                telmerex.setKeyRO(getBase64Field(jsonData, "keyRO"));

                if(jsonData.isNull("keyRW") == true) {
                    throw new BleException(-202, "No valid 'keyRW' key defined in the json string");
                }

                telmerex.setKeyRW(getBase64Field(jsonData, "keyRW"));

                if(jsonData.isNull("keyDeriveInfo") == true) {
                    throw new BleException(-202, "No valid 'keyDeriveInfo' key defined in the json string");
                }

                telmerex.setKeyDeriveInfo(getBase64Field(jsonData, "keyDeriveInfo"));

                if(jsonData.isNull("data") == true) {
                    throw new BleException(-202, "No valid 'data' key defined in the json string");
                }

                byte tempBuffer[]  = getBase64Field(jsonData, "data");

                telmerex.setData(tempBuffer);

                if (jsonData.isNull("filesize")) {
                    throw new BleException(-202, "No valid 'filesize' key defined in the json string");
                }

                int val;
                try {
                    val = jsonData.getInt("filesize");
                } catch (JSONException jsonEx) {
                    throw new BleException(-102, jsonEx.getMessage());
                }

                // filesize must fit in 16 unsigned bits, from 0 to 65535.
                if (val < 0 || val > 65535) {
                    throw new BleException(-102, "'filesize' in the json string is outside of the valid range (0 - 65535)");
                }

                // Rounds filesize up to a multiple of 16, so the data must be padded to whole
                // 16-byte blocks. For example, filesize 20 gives (35 / 16) * 16 = 32, so data must
                // decode to 32 bytes; filesize 16 needs exactly 16 and filesize 0 needs none.
                int calculatedFileSize = ((val + 15) / 16) * 16;

                if (calculatedFileSize != telmerex.getData().length) {
                    throw new BleException(-102, "'filesize' and 'data' size in the json string do not correspond to each other");
                }

                // The narrowing cast keeps the low 16 bits, so filesizes above 32767 are stored as
                // negative shorts; 40000, for example, becomes -25536.
                telmerex.setFileSize((short) val);
            }

            if((telmerex.getOperation() == OperationType.WRITE) ||
               (telmerex.getOperation() == OperationType.DELETE))
            {
                // precondition is optional and only WRITE and DELETE read it; when it is absent,
                // handleWrite and deleteFile skip the stored-precondition comparison.
                if(jsonData.has("precondition"))
                {
                    byte tempBuffer[]  = getBase64Field(jsonData, "precondition");
                    telmerex.setPrecondition(tempBuffer);
                }
            }
        } catch (JSONException e) {
            throw new BleException(- 102, e);
        }
        return telmerex;
    }

    /**
     * Activates the named file with the command's qualifier as mode. The name is null when the
     * command had no walletCustomerAppId, and that null is passed on unchanged.
     */
    private static byte[] activateFile(TelmerexFile telmerex)
    {
        byte apduRsp[];

        try {
            ActiveFileManager.getInstance().activate(telmerex.getName(), telmerex.getMode());
        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
            return apduRsp;
        }

        apduRsp = JsonMessages.okResponse();
        return apduRsp;
    }

    /**
     * Mirror of activateFile: deactivates by name and qualifier, returning an ok response or the
     * BleException's status code.
     */
    private static byte[] deactivateFile(TelmerexFile telmerex)
    {
        byte apduRsp[];

        try {
            ActiveFileManager.getInstance().deactivate(telmerex.getName(), telmerex.getMode());

        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
            return apduRsp;
        }

        apduRsp = JsonMessages.okResponse();
        return apduRsp;
    }

    /**
     * Returns the value of the first key that equals the given key when case is ignored, so "RSSI"
     * and "Rssi" both match "rssi". It returns null when no key matches, and a JSONException from
     * get is printed and also gives null.
     */
    public Object findJsonValue(JSONObject jsonObject, String key) {
        Iterator<String> iterator = jsonObject.keys();
        Object value = null;
        while (iterator.hasNext()) {
            String objectKey = iterator.next();

            if (objectKey.equalsIgnoreCase(key)) {
                try {
                    value = jsonObject.get(objectKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return value;
    }

    /**
     * Entry point for one command: records when it arrived, parses and checks it, dispatches by
     * operation and returns the response bytes. It returns null only if a handler returns null.
     */
    public byte[] processApdu(byte[] commandApdu)
    {
        // The time is recorded before parsing, so unparsable commands still count as the latest
        // APDU.
        SettingsManager.getInstance().setLastAPDUTime(new Date());
        byte[] apduRsp = null;

        JSONObject jsonData = null;
        try {
            jsonData = JsonMessages.parseJson(commandApdu);
        } catch (JSONException jsEx) {
            LogManager.getInstance().writeToLog("Error converting Apdu to JSON: " + jsEx.getLocalizedMessage(),LogManager.PLUGIN_TAG);
            // Input that is not valid JSON gets -200, a different code from the -102 used for
            // valid JSON with bad field values.
            apduRsp = JsonMessages.statusResponse(-200);
            return apduRsp;
        }

        try {
            // Errors from checking the command skip the switch entirely and reach the catch below
            // as a status response.
            TelmerexFile commandTelmerex = parseCommand(jsonData);

            switch (commandTelmerex.getOperation()) {

                case READ:
                    apduRsp = handleRead(commandTelmerex);
                    break;

                case DELETE:
                    apduRsp = deleteFile(commandTelmerex);
                    break;

                case WRITE:
                    apduRsp = handleWrite(commandTelmerex);
                    break;

                case INVENTORY:
                    apduRsp = JsonMessages.filesListResponse(fileStore.listEntries()) ;
                    break;

                case ACTIVATE:
                    apduRsp = activateFile(commandTelmerex);
                    break;

                case DEACTIVATE:
                    apduRsp = deactivateFile(commandTelmerex);
                    break;

                case CONFIG_PARAM_UPDATED:
                    // These three operations get the raw JSON because parseCommand copies none of
                    // the fields they need.
                    apduRsp = applyConfig(jsonData);
                    break;

                case GET_INFO:
                    apduRsp = getVersionInfo();
                    break;

                case AFTER_REGISTRATION:
                    // Uses a separate KeyFileStorage instance to remove every stored file;
                    // fileStore is not touched directly.
                    KeyFileStorage fileStorage = new KeyFileStorage();
                    fileStorage.deleteAllFiles();
                    apduRsp = JsonMessages.okResponse();
                    break;

                case SET_DEVICE_ID:
                    apduRsp = handleSetDeviceId(jsonData);
                    break;

                case IDC_MESSAGE:
                    apduRsp = handleIdcMessage(jsonData);
                    break;

                case BLUETOOTH_SUPPORTED:
                    apduRsp = bluetoothSupportedResponse();
                    break;

                // Operations with no handler of their own are answered with an ok response and no
                // other effect.
                default:
                    apduRsp = JsonMessages.okResponse();
                    break;
            }

        } catch(BleException e) {
            LogManager.getInstance().writeToLog(e.getLocalizedMessage(), LogManager.PLUGIN_TAG);
            apduRsp = JsonMessages.statusResponse(e.getErrorCode());
        }

        return apduRsp;
    }

};

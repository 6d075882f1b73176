/*
 * Converts between byte arrays and JSON messages for the plugin's replies. Bytes and text are
 * converted with ISO-8859-1, so each byte maps to exactly one character in both directions. Each
 * response carries a "status" field. Binary fields are sent as Base64. A JSON error in
 * apduResponse raises BleException -200; the other builders print the error and still return the
 * bytes built so far.
 */
package com.telmerex.bleplugin;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessages {
    public static JSONObject parseJson(byte[] bytes) throws JSONException {
        String command = new String(bytes, Charset.forName("ISO-8859-1"));
        return new JSONObject(command);
    }

    public static byte[] okResponse() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same output as statusResponse(0).
        return toBytes(json);
    }

    public static byte[] statusResponse(int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toBytes(json);
    }

    public static byte[] apduResponse(TelmerexFile file, int status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("keyRO", ByteUtils.toBase64(file.getKeyRO()));
            json.put("keyRW", ByteUtils.toBase64(file.getKeyRW()));
            json.put("keyDeriveInfo", ByteUtils.toBase64(file.getKeyDeriveInfo()));
            json.put("data", ByteUtils.toBase64(file.getData()));
            json.put("precondition", ByteUtils.toBase64(file.getPrecondition()));
            // Keeps the low 16 bits as an unsigned number; for example, a size of -1 is sent as
            // 65535.
            json.put("filesize", file.getFileSize() & 0xFFFF);
        } catch (JSONException e) {
            throw new BleException(-200, "Error creating Apdu JSON: " + e.getMessage());
        }

        return toBytes(json);
    }

    /**
     * Works with any object through its toString, so it serves both JSONObject and JSONArray.
     */
    public static byte[] toBytes(Object object) {
        return object.toString().getBytes(Charset.forName("ISO-8859-1"));
    }

    public static byte[] filesListResponse(ArrayList<FileEntry> files) {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            for (FileEntry entry : files) {
                // The file id is a hex string turned into raw bytes before Base64; for example,
                // "0A1B" becomes the two bytes 0x0A and 0x1B.
                byte[] filename = ByteUtils.hexToBytes(entry.getFileId());
                JSONObject file = new JSONObject();
                file.put("filename", ByteUtils.toBase64(filename));
                file.put("walletCustomerAppId", entry.getWalletCustomerAppId());
                // The file type is sent as "qualifier", matching the column the alias table stores
                // it in.
                file.put("qualifier", entry.getFileType());

                data.put(file);
            }

            json.put("status", 0);
            json.put("files", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toBytes(json);
    }
}

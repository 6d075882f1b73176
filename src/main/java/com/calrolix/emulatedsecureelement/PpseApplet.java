/*
 * Simulates a PPSE applet that serves a file and lets commands replace it. process copies the
 * command header and data, then switches on the INS byte alone. For a known instruction it appends
 * 9000 to the chosen content. Update (D2) replaces currentFile, Read (D4) returns it, and Select
 * (A4) always returns directoryFile.
 */
package com.calrolix.emulatedsecureelement;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

/**
 * A simulation of the PPSE (Proximity Payment System Environment) applet.
 */
public class PpseApplet implements ApduHandler{

    /**
     * Created lazily by getInstance, so every caller shares one currentFile and sees updates made
     * through any connection.
     */
    private static PpseApplet instance = null;

    /**
     * Starts with the same bytes as defaultFile, but in its own array.
     */
    private byte[] currentFile = new byte[] {(byte)0x6F, 0x2c, (byte)0x84, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31, (byte)0xA5, 0x1A, (byte)0xBF, 0x0c, 0x17, 0x61, 0x15, 0x4F, 0x07, (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x50, 0x0A, 0x56, 0x69, 0x73, 0x61, 0x20, 0x44, 0x65, 0x62, 0x69, 0x74};
    private byte[] defaultFile = new byte[] {(byte)0x6F, 0x2c, (byte)0x84, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31, (byte)0xA5, 0x1A, (byte)0xBF, 0x0c, 0x17, 0x61, 0x15, 0x4F, 0x07, (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10, 0x50, 0x0A, 0x56, 0x69, 0x73, 0x61, 0x20, 0x44, 0x65, 0x62, 0x69, 0x74};
    private byte[] directoryFile = new byte[] {(byte)0x6F, 0x20, (byte)0x84, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31, (byte)0xA5, 0x0E, (byte)0xBF, 0x0c, 0x0B, 0x61, 0x09, 0x4F, 0x07, (byte)0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10 };

    private PpseApplet() {



    }

    /**
     * Get the instance of PpseApplet.
     * @return the shared PpseApplet instance.
     */
    public static PpseApplet getInstance() {

        if( instance == null){
            instance = new PpseApplet();
        }

        return instance;
    }

    /**
     * Reset the applet to a base state.
     */
    @Override
    public void reset(){

    }

    @Override
    public void setEnabled(boolean isEnable) {

    }

    @Override
    public byte[] process(byte[] apdu) throws SeConnectionException {

        byte[] response = new byte[256];
        int responseLength = 0;


        int ins = (apdu[1] & 0xFF);
        int p1 = (apdu[2] & 0xFF);
        int lc = (apdu[4] & 0xFF);

        // The command must hold at least 5 + Lc bytes, or this copy throws.
        byte[] data = new byte[5 + lc];
        System.arraycopy(apdu,0,data,0,data.length);

        // Only INS decides the branch; CLA and P2 are ignored, and P1 matters only for Update.
        switch( ( byte ) ins){
            case (byte)0xD2: //Update current file

                if( p1 == 5 ){
                    // P1 5 replaces the file with a fixed 18-byte array.
                    currentFile = new byte[]{(byte) 0x6F, 0x10, (byte) 0x84, 0x0e, 0x32, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31};
                }else if( p1 == 4 ){
                    // P1 4 restores the default; currentFile then shares defaultFile's array
                    // rather than holding a copy.
                    currentFile = defaultFile;
                }else{
                    // Any other P1 makes the command data the file's content: the first 18 bytes
                    // of defaultFile, then the Lc bytes of data. For example, Lc 10 gives 28.
                    currentFile = new byte[18 + lc];
                    System.arraycopy(defaultFile,0,currentFile,0,18);
                    System.arraycopy(apdu,5,currentFile,18,lc);
                }
                break;
            case (byte)0xD4: //Read current file
                responseLength = currentFile.length;
                // currentFile can reach 18 + 255 = 273 bytes, more than the 256-byte buffer, so
                // the array is used directly instead of being copied into it.
                response = currentFile;
                break;
            case (byte)0xA4: //Select File
                // The answer is the same whatever AID the command names.
                responseLength = directoryFile.length;
                System.arraycopy(directoryFile, 0, response, 0, directoryFile.length);
                break;
            default:
                // Unknown instructions get two zero bytes and no status word.
                byte[] emptyResponse = new byte[2];
                System.arraycopy(response, 0, emptyResponse, 0, 2);
                return emptyResponse;
        }

        byte[] responseWithStatus = new byte[responseLength + 2];

        if( responseLength > 0) {
            System.arraycopy(response, 0, responseWithStatus, 0, responseLength);
        }

        // Status 9000 fills the last two bytes; for Update, responseLength is 0, so the response
        // is just 90 00.
        ByteArray.putShortBE(0x9000, responseWithStatus, responseLength);
        return responseWithStatus;
    }

    @Override
    public boolean isLocked() {
        return false;
    }


}

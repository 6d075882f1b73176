/*
 * Emulates a payment applet that answers commands with fixed records or with values it keeps per
 * instance. process stores the command, reads CLA and INS as one number and switches on it. Most
 * branches answer with data followed by the 9000 status word, and rejected commands throw
 * SeConnectionException carrying a status. Get Data and Set Data both use the DF48 and DF60
 * arrays, so a value written by Set Data is read back by Get Data. Verify, Change Offline PIN and
 * Close Card Session share the try counter and the verified flag, and that flag also decides which
 * DF47 record Get Data returns.
 */
package com.calrolix.emulatedsecureelement;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * An example of a partially implemented card format to emulate a MasterCard mChip applet.
 */
public class MchipApplet implements ApduHandler{

    /**
     * Holds one applet per AID, keyed in upper case, so PIN state and stored data persist across
     * opens of the same AID, while distinct AIDs get independent state.
     */
    private static Map<String,MchipApplet> instances = new HashMap<String,MchipApplet>();

    /**
     * Holds the command being processed; the error exceptions report it, and Set Data and Change
     * Offline PIN read their fields from it.
     */
    private byte[] lastCommand;


    private byte[] dataDf20 = new byte[]{0x00};
    private byte[] dataDf08 = new byte[]{0x00};
    private byte[] df47VerifiedData = ByteArray.hexStrToBytes("110101120101012a130404393031160F000001000400000031303330373135161100000100040000003230303031303230350145171B000001000600000035343039203438343020303031332033353731170F00000100040000003132202f203132171500000100040000004e464320476f6c642054657374020D170B0000018002000000393939");
    private byte[] df47DefaultData = ByteArray.hexStrToBytes("110101120101012A130404393031160F000001000400000031303330373135161100000100040000003230303031303230350134181B000001000600000035343039205858585820585858582033353731181500000100040000004e464320476f6c642054657374");
    private byte[] atc = new byte[]{0x00,0x00};
    /**
     * Remaining offline PIN tries, starting at 3. Verify decrements it, a successful Verify or
     * Change Offline PIN resets it to 3, and Get Data 9F17 returns its current value.
     */
    private byte[] pinTryCounter = new byte[]{0x03};
    private byte[] dataDf0d = new byte[]{0x00,0x1e};
    private byte[] dataDf15 = new byte[]{0x00,0x1e};
    private byte[] dataDf0a = new byte[]{0x00,0x1e};
    private byte[] cardholderName = "Gladys".getBytes();
    private byte[] dataDf11 = new byte[]{0x00, 0x00 ,(byte) 0xFC, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] dataDf21 = new byte[]{0x00};
    private byte[] dataDf16 = new byte[]{0x00};
    private byte[] offlineBalance = new byte[]{0x00, 0x00, 0x00, 0x00, 0x01, 0x00};
    private byte[] vlpIndicator = new byte[]{0x03};

    private byte[] lowerConsecOfflineLimit = new byte[]{0x00, 0x00, 0x00, 0x00, 0x02, 0x00};
    private byte[] upperConsecOfflineLimit = new byte[]{0x04};

    private byte[] dataD5 = new byte[4];
    private byte[] dataD7 = new byte[4];
    private byte[] applicationExpiry = new byte[3];
    private byte[] logEntry = new byte[]{0x14,0x06};
    private byte[] dolTemplate = ByteArray.hexStrToBytes("9F36029F27019F02069F03065F2A029A039C019F4E14");
    private byte[] dataC9 = new byte[]{0x08, 0x26};
    private byte[] fciRecordA = ByteArray.hexStrToBytes("800000000001000978121010005AA0400304B000");
    private byte[] fciRecordB = ByteArray.hexStrToBytes("800000000001000978121010005AA0400304B000");

    /**
     * Set by a matching Verify and cleared by Close Card Session with P1P2 2 or 3. It selects the
     * DF47 record that Get Data returns and gates Change PIN with P2 80.
     */
    private boolean pinVerified = false;

    /**
     * Eight bytes compared directly with the command data, at offset 5 for P2 00 and at offset 13
     * for P2 01.
     */
    private byte[] offlinePuk = new byte[]{ '1', '2', '3', '4', '5', '6', '7', '8'};
    /**
     * Eight bytes compared against the Verify data at offset 5, and overwritten by both
     * PIN-changing variants of Change Offline PIN.
     */
    private byte[] pinCode = new byte[]{(byte)0x24,0x12,0x34,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};


    /**
     * Get the instance.
     * @return a MchipApplet instance.
     */
    public static MchipApplet getInstance( String aid ){


        // Upper-casing makes the lookup case-insensitive; the connection passes lower-case AIDs,
        // and every key stored here ends up upper-case.
        aid = aid.toUpperCase();

        MchipApplet instance = instances.get( aid );

        if( instance == null){
            instance = new MchipApplet();
            instances.put(aid, instance);

        }

        return instance;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setEnabled(boolean isEnable) {

    }

    @Override
    public byte[] process(byte[] apdu) throws SeConnectionException {
        byte[] response;
        lastCommand = apdu;
        // Reads CLA and INS as one 16-bit value, so cases match on both bytes. For 80 CA 9F 36 00
        // this gives 0x80CA, and the single-byte cases 0x84 and 0xB2 match only when CLA is 00.
        int ins = ByteArray.getShortBE( apdu, 0);

        // Any case that breaks without setting response returns this bare 9000.
        response = new byte[]{(byte) 0x90, (byte) 0x00};

        switch( ins){

            case 0x84: //Get Challenge
                response = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, (byte) 0x90, (byte) 0x00};
                break;

            case 0xB2:

                byte[] record;
                //Mchip rda seems to be based on the P2 record number.
                switch( apdu[3]){
                    case 0x5C:
                        record = fciRecordA;
                        break;
                    default:
                        record = fciRecordB;
                        break;

                }

                if( record != null ) {
                    // The record is returned followed by 9000, so the response is two bytes longer
                    // than the record.
                    response = new byte[record.length + 2];
                    System.arraycopy(record, 0, response, 0, record.length);
                    response[response.length - 2] = (byte) 0x90;
                    response[response.length - 1] = (byte) 0x00;
                }else{
                    response = new byte[]{(byte) 0x6F, (byte) 0x00};
                }

                break;

            case 0x802A:
            case 0x80AE:
            case 0x80D0:
            case 0xE002:

                // These commands are accepted without any checks and answered with 9000.
                break;

            case 0x80A8: //GPO

                if( apdu[2] != 0 || apdu[3] != 0 ){
                    throw new SeConnectionException(apdu, "Invalid P1 P2.", (short) 0x6A86);
                }

                if( apdu[4] != 0x02){
                    throw new SeConnectionException(apdu, "Invalid Lc.", (short) 0x6A86);
                }

                // The two data bytes must be 83 00, so the value read must equal 0x8300.
                if( ByteArray.getShortBE( apdu, 5) != 0x83 << 8){
                    throw new SeConnectionException(apdu, "Invalid data.", (short) 0x6A86);
                }

                break;

            case 0x80CA: //Get Data

                byte[] data;

                // P1P2 hold the requested tag. magnitude is the tag's encoded size, 1 for a tag
                // such as D5 and 2 for one such as 9F36, and it sizes the response below.
                int field = ByteArray.getShortBE(apdu, 2);

                int magnitude = 1;
                if( ( ( field ) & 0xFF00 ) != 0 ){
                    magnitude = 2;
                }

                switch( field ){
                    case 0xDF48:
                        data = dataDf08;
                        break;
                    case 0xDF60:
                        data = dataDf20;
                        break;

                    case 0xD5:
                        data = dataD5;
                        break;

                    case 0xD7:
                        data = dataD7;
                        break;

                    case 0x5F24:
                        data = applicationExpiry;
                        break;
                    case 0xC9:
                        data = dataC9;
                        break;
                    case 0x9F4D:
                        data = logEntry;
                        break;

                    case 0x9F4F:
                        data = dolTemplate;
                        break;
                    case 0xDF49:
                        // DF49 is accepted but has no value, so it is answered as a zero-length
                        // entry.
                        data = null;
                        break;
                    case 0x9F50:
                        data = offlineBalance;
                        break;
                    case 0xDF50:
                        data = cardholderName;
                        break;

                    case 0x9F58:
                        data = lowerConsecOfflineLimit;
                        break;

                    case 0x9F59:
                        data = upperConsecOfflineLimit;
                        break;

                    case 0x9F7A:
                        data = vlpIndicator;
                        break;

                    case 0x9F17:
                        data = pinTryCounter;
                        break;

                    case 0x9F36:
                        data = atc;
                        break;

                    case 0xDF4D:
                        data = dataDf0d;
                        break;
                    case 0xDF55:
                        data = dataDf15;
                        break;
                    case 0xDF4A:
                        data = dataDf0a;
                        break;

                    case 0xDF51:
                        data = dataDf11;
                        break;
                    case 0xDF61:
                        data = dataDf21;
                        break;
                    case 0xDF56:
                        data = dataDf16;
                        break;

                    case 0xDF47:
                        if (pinVerified) {
                            data = df47VerifiedData;
                        } else {
                            data = df47DefaultData;
                        }
                        break;

                    default:
                        throw new SeConnectionException(
                                lastCommand,
                                "Unexpected error.",
                                ( short ) 0x6D00);
                }
                if (data == null) {
                    // Tag with a zero length, then 9000.
                    response = new byte[magnitude + 3];
                    // The value putTag returns is used as the offset just past the tag, where the
                    // length byte goes.
                    field = TLVBuilder.putTag(field, response, 0);
                    response[field] = (byte) 0x00;
                    response[field + 1] = (byte) 0x90;
                } else {
                    // A value over 127 bytes takes an extra 81 byte before the length, so the
                    // response needs one more byte. For 9F36 with the two-byte counter, the size
                    // is 2 + 2 + 3 = 7, giving 9F 36 02 00 00 90 00.
                    if (data.length > 127) {
                        response = new byte[magnitude + data.length + 4];
                    } else {
                        response = new byte[magnitude + data.length + 3];
                    }

                    field = TLVBuilder.putTag(field, response, 0);
                    if (data.length > 127) {
                        response[field++] = (byte) 0x81;
                    }

                    response[field++] = ( byte ) data.length;

                    System.arraycopy(
                        data,
                        0,
                        response,
                        field,
                        data.length);
                    response[response.length - 2] = ( byte ) 0x90;
                    response[response.length - 1] = 0x00;
                }
                break;
            case 0x80DA: //Set Data

                byte[] dataDestination = null;

                // As with Get Data, P1P2 name the tag to write.
                int p1p2 = ByteArray.getShortBE( apdu, 2 );

                switch( p1p2){
                    case 0xDF48:
                        dataDestination = dataDf08;
                        break;

                    case 0xDF60:
                        dataDestination = dataDf20;
                        break;

                    case 0xDF49:
                        dataDestination = null;
                        break;

                    default:
                        throw new SeConnectionException(lastCommand, "Unexpected error.", (short) 0x6D00);
                }

                if( dataDestination != null ){
                    // Overwrites the stored array in place, taking from the command data as many
                    // bytes as the array already holds. For DF48 and DF60 that is one byte, and a
                    // later Get Data returns the new value. The command must carry at least that
                    // many bytes after the header, or the copy throws.
                    System.arraycopy(lastCommand,5,dataDestination,0,dataDestination.length);
                }

                break;

            case 0x80D2: //Change Offline PIN

                if ( lastCommand[2] != 0x00){    //P1
                    throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid P1.", (short) 0x6A86);
                }

                // P2 chooses the variant: 00 only checks the PUK, 01 sets a new PIN after checking
                // the PUK, and 80 sets a new PIN once the current PIN has been verified.
                if (lastCommand[3] == 0x00){    //Check PUK
                    if (lastCommand[4] != 0x08) { //Lc
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: Invalid length.",
                            (short) 0x6A86);
                    }

                    if (!ByteArray.arrayCompare(offlinePuk, 0, lastCommand, 5, offlinePuk.length)) {
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: Invalid PUK.",
                            (short) 0x6A86);
                    }
                } else if( lastCommand[3] == 0x01) { //Change PIN with PUK
                    // With Lc 16, the new 8-byte PIN sits at offset 5 and the 8-byte PUK follows
                    // at offset 13.
                    if (lastCommand[4] != 0x10) { //Lc
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: Invalid length.",
                            (short) 0x6A86);
                    }

                    if (!ByteArray.arrayCompare(offlinePuk, 0, lastCommand, 13, offlinePuk.length)) {
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: Invalid PUK.",
                            (short) 0x6A86);
                    }
                    System.arraycopy(lastCommand,5,pinCode,0,pinCode.length);

                }else if(  lastCommand[3] == (byte)0x80) { //Change PIN

                    if (lastCommand[4] != 0x08) { //Lc
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: Invalid length.",
                            (short) 0x6A86);
                    }

                    if (!pinVerified) {
                        throw new SeConnectionException(
                            lastCommand,
                            "changeOfflinePin: mPin not varified.",
                            (short) 0x6A86);
                    }
                    System.arraycopy(lastCommand, 5, pinCode, 0, pinCode.length);
                }else{
                    throw new SeConnectionException(
                        lastCommand,
                        "changeOfflinePin: Invalid P2.",
                        (short) 0x6A86);
                }

                // Every accepted variant reaches this line, including a bare PUK check, so a
                // correct PUK also restores a counter that had reached zero.
                pinTryCounter[0] = 0x03;                                //reset the PIN try counter to 3.
                break;

            case 0x0020: //Verify Offline PIN

                // Once the counter is zero, every Verify fails here without comparing the PIN,
                // until Change Offline PIN resets the counter.
                if( pinTryCounter[0] == 0 ){
                    throw new SeConnectionException(
                        lastCommand,
                        "MPin Blocked.",
                        (short) 0x6A86);
                }

                if( ByteArray.arrayCompare( pinCode, 0, apdu, 5, pinCode.length)) {
                    pinVerified = true;
                    pinTryCounter[0] = 0x03;                                //reset the PIN try counter to 3.
                }else{
                    // A wrong PIN costs one try. From 3 the counter drops to 2 and the status
                    // becomes 0x63C2; the third failure gives 0x63C0 and blocks further attempts.
                    pinTryCounter[0]--;

                    // 0x63Cx reports the remaining tries, capped at 0x0F.
                    short status = pinTryCounter[0] > 0x0f ? (short) 0x63CF : (short) ( 0x63C0 | pinTryCounter[0] );

                    throw new SeConnectionException(
                        lastCommand,
                        "Invalid passcode entry.",
                        status );
                }

                break;

            //Issuer Script Commands
            case 0x8418:
            case 0x841E:
            case 0x8424:
            case 0x84DA:
            case 0x84DC:
                throw new SeConnectionException(apdu, "Only valid in an issuer script.", (short) 0x6D00);

            case 0x902D: //Close Card Session
            {
                p1p2 = ByteArray.getShortBE(apdu, 2);

                // Only P1P2 values 0 to 4 are accepted. Values 2 and 3 drop the PIN verification,
                // and the others leave state unchanged.
                if (p1p2 > 4) {
                    throw new SeConnectionException(
                        lastCommand,
                        "Invalid P1 P2.",
                        ( short ) 0x6a86);
                }

                switch (p1p2) {
                    case 0x02:
                        pinVerified = false;
                        break;

                    case 0x03:
                        pinVerified = false;
                        break;
                }
            }
            break;
            default:
                // Any other CLA and INS pair is rejected with 6D00.
                throw new SeConnectionException(apdu, "Unexpected instruction.", (short) 0x6D00);
        }

        return response;
    }

    @Override
    public boolean isLocked() {
        return false;
    }


}

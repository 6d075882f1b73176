/*
 * Builds and sends APDU commands to a card applet over the inherited connection and channel,
 * covering passcode verification and change, terminal activation, record and key-info reads,
 * message exchange and data writes. When the encryption flag is on, passcodes and a fresh 16-byte
 * session key are packed with an 8-byte card challenge and random padding into a block as long as
 * the ICC certificate, then encrypted with the ICC public key. Responses from key-info and record
 * reads are then decrypted with that session key. The certificate and exponent are fetched once
 * and cached, and the session key is set up lazily and set up again when the card answers 0x6982.
 * readCardInfo must run before readRecord, because it sets the file reference and the record
 * limit.
 */
package com.calrolix.mpl.applet;

import com.calrolix.lokplatform.Platform;
import com.calrolix.mpl.common.AppletSession;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.errors.CodedException;
import com.calrolix.mpl.transaction.CommandBuilder;
import com.calrolix.lokplatform.crypto.CryptoException;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Adds encrypted and proprietary commands to the generic session; commands that are not overridden
 * fall back to AppletSession behaviour.
 */
public class CardSession extends AppletSession 
{
    public static final byte CLA_PROPRIETARY              = (byte) 0x80;
    public static final byte CLA_EXTENDED                 = (byte) 0x40;
    public static final byte CLA_SECURE                   = (byte) 0x20;
    public static final byte CLA_INTERINDUSTRY            = (byte) 0x10;
    public static final byte CLA_NONE                     = (byte) 0x00;
    
    /**
     * File reference used by readRecord; it stays -1 until readCardInfo runs.
     */
    private int keyRef = -1;
    /**
     * Upper bound for readRecord indexes. It is -1 until readCardInfo, so every index is rejected
     * before then, and as a signed byte a card value above 127 reads as negative.
     */
    private byte keyVersion = -1;
    private byte[] iccCertificate = null;
    private byte[] iccExponent = null;
    /**
     * 16-byte symmetric key sent to the card in establishSessionKey and used to decrypt key-info
     * and record responses; null means none has been set up yet.
     */
    private byte[] sessionKey = null;
    
    /**
     * Values accepted by activateTerminal; any other value, including MODE_TWO, makes it send
     * nothing.
     */
    public static final int MODE_DISABLED = 0;
    public static final int MODE_ENABLED  = 1;
    public static final int MODE_TWO      = 2;
    
    /**
     * Static, so every CardSession shares one value: setEncryptionEnabled, loadIccKeys and
     * getKeyInfoRetry change it for all instances at once.
     */
    private static boolean encryptionEnabled = false;
    /**
     * Records only the last enable or disable request; the interface itself is never queried.
     */
    private boolean contactlessEnabled;
    
    private Random random = new SecureRandom();
    
    public static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
    
    public CardSession( SeConnection connection, String aid ) 
    {
    	super( connection, aid );
    }

    /**
     * Plaintext layout: 0x1D, 8 passcode bytes, 8 challenge bytes, then random padding up to the
     * certificate length. For a 128-byte certificate that is 111 padding bytes.
     */
    private byte[] encryptCrsPasscode( final Passcode passcode ) throws CodedException
    {
        loadIccKeys();

        final byte[] padLimited= new byte[ iccCertificate.length - 17 ];
        fillRandom( padLimited );

        //concat for the entire plaintext
        final byte[] plainText = new byte[ iccCertificate.length ];
        plainText[0] = 0x1D;
        System.arraycopy( passcode.getBytes(), 0, plainText, 1, 8 );
        System.arraycopy( getChallenge(), 0, plainText, 9, 8 );
        System.arraycopy( padLimited, 0, plainText, 17, padLimited.length );

        final byte[] cipherText;
              
        try
        {
            cipherText = Platform.getInstance().getCryptoFactory().createPublicKeyCipher( iccCertificate, iccExponent ).encrypt( plainText );
        }
        catch( final CryptoException e )
        {
            throw new SeConnectionException( null, "Failed to encrypt CRS passcode." );
        }

        // Wraps the ciphertext as CLA 80 INS F0 P1 01 P2 01, Lc, BF62 81 len, DF00 81 len, data,
        // with a final byte left at 0. For 128 cipher bytes: Lc 136, outer length 132, inner
        // length 128, 142 bytes in total. Each length is one byte, so the ciphertext length plus 8
        // has to fit in 255.
        final byte[] ret = new byte[ cipherText.length + 14 ];

        ret[0] = (byte) 0x80;
        ret[1] = (byte) 0xF0;
        ret[2] = 0x01;
        ret[3] = 0x01;
        ret[4] = (byte) ( cipherText.length + 8 );
        ByteArray.putShortBE( 0xBF62, ret, 5);
        ret[7] = (byte) 0x81;
        ret[8] = (byte) ( cipherText.length + 4 );
        ByteArray.putShortBE( 0xDF00, ret, 9);
        ret[11] = (byte) 0x81;
        ret[12] = (byte) ( cipherText.length );
        System.arraycopy( cipherText, 0, ret, 13, cipherText.length );

        return ret;
    }
    
    /**
     * The cast keeps only the low 8 bits of each nextInt() value.
     */
    private void fillRandom( final byte[] array )
    {
        for( int i = 0; i < array.length; i++ )
        {
            array[i] = (byte) random.nextInt();
        }
    }
    
    /**
     * Sends 80 D8 p1 00 00 and returns the response data without the two status bytes, decrypted
     * when encryption is on. It returns null when the card sends only a status word.
     */
    private byte[] fetchKeyInfo( final int p1 ) throws SeConnectionException
    {
        // Sets up a key before the first encrypted request so the card can encrypt its answer.
        if( encryptionEnabled && sessionKey == null )
        {
            establishSessionKey();
        }
        
        byte[] apdu = { 
            (byte) 0x80, (byte) 0xD8, (byte) p1, 0x00, 0x00 
        };

        log( "APDU command: " + ByteArray.bytesToHexString( apdu ) );
        
        byte[] apduResponse = connection.exchange( channel, apdu );

        log( "APDU response: " + ByteArray.bytesToHexString( apduResponse ) );

        // The last two response bytes are the status word, so the response must be at least 2
        // bytes long.
        int statusWord = ByteArray.getShortBE( apduResponse, apduResponse.length - 2 );
        
        // Retries once with a newly established session key when the card reports 0x6982; if the
        // retry also fails, the non-9000 check below throws.
        if( (encryptionEnabled && SW_SECURITY_STATUS_NOT_SATISFIED == statusWord) || 
            (encryptionEnabled && sessionKey == null) )
        {
            establishSessionKey();
            
            log( "APDU command: " + ByteArray.bytesToHexString( apdu ) );

            apduResponse = connection.exchange( channel, apdu );

            log( "APDU response: " + ByteArray.bytesToHexString( apduResponse ) );
            
            statusWord = ByteArray.getShortBE( apduResponse, apduResponse.length - 2 );
        }
        
        if( 0x9000 != statusWord )
        {
            throw new SeConnectionException( apdu, "Error reported by the Applet", statusWord );
        }
       
        byte[] data = null;
    
        if( apduResponse.length > 2 )
        {
            data= new byte[ apduResponse.length - 2 ];
            System.arraycopy( apduResponse, 0, data, 0, data.length );
            
            if( encryptionEnabled )
            {
                try
                {
                    // cipher type 11 with the session key
                    data = Platform.getInstance().getCryptoFactory().createSymmetricCipher( 11, sessionKey ).decrypt( data );
                }
                catch( final CryptoException e )
                {
                    throw new SeConnectionException( apdu, "getTransactionLogLatest: Unable to decrypt response." );
                }
            }   
        }   
        
        return data;
    }
    
    /**
     * Sends GET CHALLENGE (00 84 00 00 00). Callers copy 8 bytes from the result, so the card must
     * return at least 8.
     */
    private byte[] getChallenge()
    {
         final byte[] apdu = { 
            0x00, (byte) 0x84, 0x00, 0x00, 0x00 
        };

        final byte[] response = exchangeApdu( apdu );

        if( response == null )
        {
            throw new SeConnectionException( null, "No response data returned." );
        }

        return response;
    }
    
    /**
     * Fetches the certificate (tag DF07) and exponent (tag DF05) once and caches them. Later calls
     * send nothing once both are held.
     */
    private void loadIccKeys()
    {
        try
        {
            if( iccCertificate == null )
            {
                iccCertificate = getData( 0xDF07 );
            }

            if( iccExponent == null )
            {
                iccExponent = getData( 0xDF05 );
            }
        }
        catch( final Exception e )
        {
            // Any failure while fetching turns off encryption for every session before reporting
            // the error.
            encryptionEnabled = false;
            throw new SeConnectionException( null, "Failed to retrieve the Icc Public key." ); 
        }
        
        if( iccCertificate == null ||
            iccExponent == null )
        {
            throw new SeConnectionException( null, "Failed to retrieve the Icc Public key." ); 
        }
    }
    
    /**
     * Sends a new 16-byte random key to the card: 0x1A, the key, an 8-byte challenge, then padding
     * from offset 25. A 128-byte certificate gives 103 padding bytes. The block is encrypted with
     * the ICC public key and written with putData tag 1.
     */
    private void establishSessionKey()
    {
        loadIccKeys();
        
        // The field is replaced before the card has accepted it, so a later decrypt uses this key.
        sessionKey = new byte[16]; //Generate new key
        fillRandom( sessionKey );
        
        int padLimit = iccCertificate.length - 25;
        final byte[] padLimited = new byte[padLimit];
        fillRandom( padLimited );
                
        //concat for the entire plaintext
        final byte[] plainText = new byte[ iccCertificate.length ];
        plainText[0] = 0x1A;
        System.arraycopy( sessionKey, 0, plainText, 1, sessionKey.length );
        
        final byte[] challenge = getChallenge();
        
        System.arraycopy( challenge, 0, plainText, 1 + sessionKey.length, 8 );
        System.arraycopy( padLimited, 0, plainText, 1 + sessionKey.length + 8, padLimited.length );
        
        try
        {
            final byte[] cipherTextKey = Platform.getInstance().getCryptoFactory().createPublicKeyCipher( iccCertificate, iccExponent ).encrypt( plainText );

            putData( 1, cipherTextKey );
        }
        catch( final CryptoException e )
        {
            throw new SeConnectionException( null, "Failed to encrypt R-ENC session key." );
        }
    }
	
    /**
     * With encryption on, sends VERIFY (00 20 P1 80) with an encrypted block: 0x1B, 8 passcode
     * bytes, 8 challenge bytes, padding from 17. Otherwise the inherited plain verify is used.
     */
    @Override
	public void sendVerifyPasscode( byte P1, Passcode passcode ) throws CodedException
    {
        if( encryptionEnabled )
        {
            loadIccKeys();
            
            int padLimit = iccCertificate.length - 17;
            final byte[] padLimited = new byte[padLimit];
            fillRandom( padLimited );
                    
            //concat for the entire plaintext
            final byte[] plainText = new byte[ iccCertificate.length ];
            plainText[0] = 0x1B;
            System.arraycopy( passcode.getBytes(), 0, plainText, 1, 8 );
            
            final byte[] challenge = getChallenge();
            
            System.arraycopy( challenge, 0, plainText, 9, 8 );
            System.arraycopy( padLimited, 0, plainText, 17, padLimited.length );
            
            try
            {
                final byte[] cipherTextKey = Platform.getInstance().getCryptoFactory().createPublicKeyCipher( iccCertificate, iccExponent ).encrypt( plainText );
                
                final byte[] apdu = new byte[5 + cipherTextKey.length];
                apdu[0] = 0x00;
                apdu[1] = 0x20;
                apdu[2] = P1;
                apdu[3] = (byte) 0x80;
                apdu[4] = (byte) cipherTextKey.length;
                
                System.arraycopy( cipherTextKey, 0, apdu, 5, cipherTextKey.length );
                
                try
                {
                    exchangeApdu( apdu );
                }
                catch( final SeConnectionException e )
                {
                    // Card errors go to the inherited handler rather than straight to the caller.
                    handleError( e );
                }
            }
            catch( final CryptoException e )
            {
                throw new SeConnectionException( null, "Failed to encrypt verify passcode." );
            }
        }
        else
        {    
            super.sendVerifyPasscode( P1, passcode );
        }
    }
    
    /**
     * MODE_ENABLED sends the passcode inside BF62/DF00 templates, either encrypted or in the
     * clear. MODE_DISABLED sends an empty BF62 template with P2 00.
     */
    public void activateTerminal( final int activate, final Passcode passcode) throws CodedException
    {
        if( MODE_ENABLED == activate )
        {
            final byte[] apdu;
            
            if( encryptionEnabled )
            {
                apdu = encryptCrsPasscode( passcode );
            }
            else
            {
                // Clear form: Lc 0x0E is 14, which is 3 bytes of BF62 0B plus 3 bytes of DF00 08
                // plus the 8 passcode bytes. 0x0B covers the DF00 header and the passcode.
                final byte[] data= new byte[]
                {
                    (byte) 0x80,
                    (byte) 0xF0,
                    0x01,
                    0x01,
                    (byte) 0x0E,
                    (byte) 0xBF,
                    (byte) 0x62,
                    (byte) 0x0B,
                    (byte) 0xDF, 
                    (byte) 0x00,
                    0x08,
                    0, 0, 0, 0, 0, 0, 0, 0  // passcode
                };
                
                System.arraycopy( passcode.getBytes(), 0, data, 11, 8 );
                apdu= data;
            }
            
            exchangeApdu( apdu, 0, apdu.length );
        }
        else if( MODE_DISABLED == activate )
        {
            byte[] apdu={
                (byte) 0x80,
                (byte) 0xF0,
                0x01,
                0x00,
                0x03,
                (byte) 0xBF,
                (byte) 0x62,
                0x00,
                0x00,
            };
            
            exchangeApdu( apdu, 0, apdu.length );
        }
    }
    
	/**
	 * Sends 80 D4 to replace the passcode. With encryption the block holds 0x1C, old passcode, new
	 * passcode, challenge, and padding from 25. Without it the APDU carries the two 8-byte
	 * passcodes in the clear with Lc 16 and no trailing Le byte.
	 */
	public void changePasscode(Passcode oldPasscode, Passcode newPasscode) throws CodedException
	{
	    if( encryptionEnabled )
	    {
	        loadIccKeys();
	        
	        final int offset = 1 + 8 + 8 + 8;
            final int padLimit = iccCertificate.length - offset;
            final byte[] padLimited = new byte[padLimit];
            fillRandom( padLimited );
                    
            //concat for the entire plaintext
            final byte[] plainText = new byte[ iccCertificate.length ];
            plainText[0] = 0x1C;
            System.arraycopy( oldPasscode.getBytes(), 0, plainText, 1, 8 );
            System.arraycopy( newPasscode.getBytes(), 0, plainText, 9, 8 );
            
            final byte[] challenge = getChallenge();

            System.arraycopy( challenge, 0, plainText, 17, 8 );
            System.arraycopy( padLimited, 0, plainText, 25, padLimited.length );
            
            try
            {
                final byte[] cipherTextKey = Platform.getInstance().getCryptoFactory().createPublicKeyCipher( iccCertificate, iccExponent ).encrypt( plainText );
                
                final byte[] apdu = new byte[5 + cipherTextKey.length];
                apdu[0] = (byte) 0x80;
                apdu[1] = (byte) 0xD4;
                apdu[2] = 0x00;
                apdu[3] = 0x00;
                apdu[4] = (byte) cipherTextKey.length;
                
                System.arraycopy( cipherTextKey, 0, apdu, 5, cipherTextKey.length );
                
                try
                {
                    exchangeApdu( apdu );
                }
                catch( final SeConnectionException e )
                {
                    handleError( e );
                }
            }
            catch( final CryptoException e )
            {
                throw new SeConnectionException( null, "Failed to encrypt change passcode." );
            }
	    }
	    else
	    {
	        // P1 and P2 stay 0 from array initialisation: 5 header bytes plus 16 data bytes makes
	        // 21.
	        final byte[] apdu=new byte[8 + 8 + 5];
	        
	        apdu[0]=(byte) 0x80;
            apdu[1]=(byte) 0xD4;
	        apdu[4]=(byte)(8+8);
	        
	        System.arraycopy(oldPasscode.getBytes(), 0, apdu, 5, 8);
	        System.arraycopy(newPasscode.getBytes(), 0, apdu, 5+8, 8);

	        try
            {
                exchangeApdu(apdu);
            }
            catch( final SeConnectionException e )
            {
                handleError( e );
            }
	    }
	}
	
    /**
     * clearAll modifies the caller's header in place, since getBytes returns the same array,
     * before it is written to tag 9F50.
     */
    public void sendHeader( final CommandHeader header ) throws SeConnectionException
    {
        header.clearAll();

        putData( 0x9F50, header.getBytes() );
    }
    
    public void setEncryptionEnabled( boolean newState )
    {
        encryptionEnabled = newState;
    }

    /**
     * Sends 00 82 00 00 Lc with length bytes taken from data at offset. length must be 0 to 255
     * because Lc is a single byte.
     */
    public void writeData( final byte[] data, final int offset, final int length )
    {
        // construct buildCommand
        final byte[] apdu= new byte[ length + 5 ];
        apdu[ 0 ]= 0x00;
        apdu[ 1 ]= (byte) 0x82;
        apdu[ 4 ]= (byte) length;

        // copy data
        System.arraycopy( data, offset, apdu, 5, length );

        exchangeApdu( apdu );
    }
    
    /**
     * Sends 80 B2 record fileId 00. Status 0x6A83 gives null instead of an exception, and any
     * other error is rethrown.
     */
    @Override
    public byte[] readFile( final int record_number, final int file_identifier ) throws SeConnectionException
    {
        byte[] returnBytes;
        try
        {
            final byte[] command= new byte[]{
                (byte) 0x80,
                (byte) 0xB2,
                (byte) record_number,
                (byte) file_identifier,
                (byte) 0x00
            };
            final byte[] response= exchangeApdu( command );
            
            returnBytes = response;
        }
        catch( final SeConnectionException e )
        {
            if( e.getStatusWord() == 0x6A83 )
            {
                returnBytes = null;
            }
            else
            {
                throw e;
            }
        }
        
        return returnBytes;
    }

    /**
     * Sends 80 D2 01 00 Lc, the encoded command, and a trailing 0. The reply must start with 0x80,
     * then a length byte, then the data. For example, 80 03 AA BB CC returns AA BB CC.
     */
    public byte[] exchangeMessage( CommandBuilder builder ) throws SeConnectionException
    {
        final byte[] encodedCommand = builder.toBytes();
        
        final byte[] command= new byte[ encodedCommand.length + 6 ];
        command[ 0 ]= (byte) 0x80;
        command[ 1 ]= (byte) 0xD2;
        command[ 2 ]= 0x01;
        command[ 4 ]= (byte) encodedCommand.length;

        // copy data
        System.arraycopy( encodedCommand, 0, command, 5, encodedCommand.length );
        
        final byte[] response = exchangeApdu( command );

        if( response == null )
        {
            throw new SeConnectionException( null, "No response data returned." );
        }
        
        if( (byte) 0x80 != response[0] )
        {
            throw new SeConnectionException( null, "Invalid MSG Response Template Tag" );
        }

        final byte[] returnData= new byte[ response[1] & 0xff ];
        System.arraycopy( response, 2, returnData, 0, returnData.length );

        return returnData;
    }

    /**
     * Sends 80 50 90 00 Lc with the host challenge. The reply must be exactly 28 bytes, and bytes
     * 12 to 27 are returned as the 16-byte card challenge.
     */
    public byte[] initializeUpdate( byte[] hostChallenge ) throws SeConnectionException
    {
        final byte[] apdu= new byte[ hostChallenge.length + 6 ];
        apdu[ 0 ]= (byte) 0x80;
        apdu[ 1 ]= 0x50;
        apdu[ 2 ]= (byte) 0x90;
        apdu[ 4 ]= (byte) hostChallenge.length;

        // copy data
        System.arraycopy( hostChallenge, 0, apdu, 5, hostChallenge.length );

        final byte[] response= exchangeApdu( apdu );

        if( response == null )
        {
            throw new SeConnectionException( null, "No response data returned." );
        }
        else if( response.length != 28 )
        {
            throw new SeConnectionException( null, "Initialize update response should be 28 bytes long" );
        }

        final byte[] cardChallenge= new byte[ 16 ];
        System.arraycopy( response, 12, cardChallenge, 0, cardChallenge.length );
        return cardChallenge;
    }

    /**
     * Sends 80 CE 20 00 with the given bytes and converts the card's response from BCD to a string
     * through Bcd.bcdToString.
     */
    public String formatBcdRecord( byte[] decodedCommand ) throws SeConnectionException
    {
        final byte[] apdu= new byte[ decodedCommand.length + 6 ];
        apdu[ 0 ]= (byte) 0x80;
        apdu[ 1 ]= (byte) 0xCE;
        apdu[ 2 ]= 0x20;
        apdu[ 4 ]= (byte) decodedCommand.length;

        // copy data
        System.arraycopy( decodedCommand, 0, apdu, 5, decodedCommand.length );

        final String xmlResult= Bcd.bcdToString( exchangeApdu( apdu ) );

        return xmlResult;
    }

    /**
     * Same layout as writeData but with CLA 84 and INS DE.
     */
    public void appendData( final byte[] data, final int offset, final int length ) throws SeConnectionException
    {
        // construct buildCommand
        final byte[] apdu= new byte[ length + 5 ];

        apdu[ 0 ]= (byte) 0x84;
        apdu[ 1 ]= (byte) 0xDE;
        apdu[ 4 ]= (byte) length;

        // copy data
        System.arraycopy( data, offset, apdu, 5, length );

        exchangeApdu( apdu );
    }
    
    /**
     *  Read the record at the given index.  Records are numbered from 1 upwards.
     *  When encryption is enabled the record is decrypted with the session key.
     *  
     *  @param index First record is 1, at most the value returned by readCardInfo.
     *  @return The record data, or null if the record was not found
     *  @throws SeConnectionException
     */
    public byte[] readRecord( final int index ) throws SeConnectionException
    {
        if( index <= 0 || index > keyVersion )
        {
            throw new IllegalArgumentException();
        }
        
        byte[] data;
        
        // Sets up a session key before the first encrypted read.
        if( encryptionEnabled &&
            sessionKey == null )
        {
            establishSessionKey();
        }
        
        try
        {
            data = readFile( index, keyRef );
        }
        catch( final SeConnectionException e )
        {
            // A 0x6982 answer means the card no longer accepts the key; the read is repeated once
            // with a fresh key.
            if( SW_SECURITY_STATUS_NOT_SATISFIED == e.getStatusWord() )
            {
                establishSessionKey();
                data = readFile( index, keyRef );
            }
            else
            {
                throw e;
            }
        }
        
        final byte[] decodeData;

        // A null record (status 0x6A83 from readFile) is returned as is and never decrypted.
        if( data != null && encryptionEnabled )
        {
            try
            {
                // cipher type 11 with the session key
                decodeData = Platform.getInstance().getCryptoFactory().createSymmetricCipher( 11, sessionKey ).decrypt( data );
            }
            catch( final CryptoException e )
            {
                throw new SeConnectionException( null, "getTransactionLogLatest: Unable to decrypt response." );
            }
        }   
        else
        {
            decodeData = data;
        }
        
        return decodeData;
        
    }
    
    /**
     * Read the first record
     * 
     * @return first record (null if it was not found)
     */
    public byte[] readFirstRecord() throws SeConnectionException
    {
        final int FIRST_INDEX = 1;
        return readRecord(FIRST_INDEX);
    }
    
    /**
     * Retrieve the key ref code and record count for the device
     * 
     */
    public int readCardInfo()
    {
        // Reads tag 9F4D, which must return at least two bytes.
        final byte[] keyRefBytes = getData( 0x9F4D );
        // Low five bits of byte 0, shifted left by 3, with 4 ORed in. For example, 0x02 gives 0x14
        // (20). For 0x1F the result 0xFC is stored as -4, and readFile's byte cast turns it back
        // into 0xFC.
        keyRef = (byte) ( ( keyRefBytes[0] & 0x1F ) << 3 | 4 );
        keyVersion = keyRefBytes[1];
        
        return keyVersion;
    }
    
    /**
     * Write a zero byte to data object 0x9F17.
     * 
     */
    public void clearLock() throws SeConnectionException
    {
        final byte[] data = new byte[]{ 0x00 };
        putData( 0x9F17, data );
    }
    
    /**
     * Get the full key information from the card.
     * @return
     * @throws SeConnectionException
     */
    public byte[] getKeyInfo() throws SeConnectionException
    {
        return fetchKeyInfo( 0x00 );
    }
    
    /**
     * Get the key information from the card, retrying with encryption enabled on failure.
     * 
     * @return
     * @throws SeConnectionException
     */
    public byte[] getKeyInfoRetry() throws SeConnectionException
    {
    	// Any failure on the first try switches encryption on for every session and tries once
    	// more; a second failure reaches the caller.
    	byte[] returnData;
    	
        try
        {
        	returnData = fetchKeyInfo( 0x01 );
        }
        catch( final SeConnectionException e )
        {
        	encryptionEnabled = true;
        	returnData = fetchKeyInfo( 0x01 );
        }
        return returnData;
    }

    /**
     * Four-byte APDU 80 EA 00 00 with no Lc or Le.
     */
    public byte[] getCardChallenge() throws SeConnectionException
    {
        final byte[] apdu= new byte[ 4 ];
        apdu[ 0 ]= (byte) 0x80;
        apdu[ 1 ]= (byte) 0xEA;

        return exchangeApdu( apdu );
    }

    public void enableContactless()
    {
        contactlessEnabled= true;
        connection.enableContactlessInterface( true );
    }
    
    public void disableContactless()
    {
        contactlessEnabled= false;
        connection.enableContactlessInterface( false );
    }

    public boolean isContactlessEnabled()
    {
        return contactlessEnabled;
    }

    /**
     * Sends 80 F2 40 00 with a two-byte 4F 00 filter and treats a 0x01 at response offset 6 as
     * activated. A null response gives false.
     */
    public boolean isActivated()
    {
        // construct status command
        final byte[] selectCommand= {
            (byte) 0x80, (byte) 0xf2, 0x40, 0x00, 0x02, (byte) 0x4f, 0x00, 0x00
        };

        // retrieve status for the applet
        final byte[] status= exchangeApdu( selectCommand, 0, selectCommand.length );

        return status != null && status[ 6 ] == 0x01;
    }    
}

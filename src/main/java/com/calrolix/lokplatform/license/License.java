package com.calrolix.lokplatform.license;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.crypto.CryptoException;
import com.calrolix.utilities.ByteArray;

/**
 * <p>
 * The <tt>License</tt> class gives access to the license data in a 
 * LOK application. The class uses a singleton model which ensures only one instance of
 * the class is available at any time.
 * </p>
 * <p>Typical usage of the class is:-
 * </p>
 * <code>
 * <pre>
 * private void initialize() throws LicenseException
 * {
 *     License.initialise(...);
 * }
 * </pre>
 * </code>
 * <p>Once you have initialised the license you can refer to it by calling the static method:</p>
 * <code>
 * <pre>
 * private void getLicense() throws LicenseException
 * {
 *     License myLicense = License.getInstance();
 *     if (!myLicense.isFeatureEnabled(1))
 *         throw new Exception("Feature 1 not enabled");
 * }
 * </pre>
 * </code>
 * <p>When your application no longer needs the license, clear it by calling:
 *    
 * <code>
 * <pre>
 * private void close() throws LicenseException
 * {
 *     License.clear();
 * }
 * </pre>
 * </code>
 */
public class License
{
    /** Licence data blob (unused) */
    private static final byte[] payload =
        { 0x30, 0x42, 0x30, 0x42, 0x30, 0x44, 0x30, 0x44, 0x30, 0x45, 
          0x30, 0x45, 0x30, 0x46, 0x30, 0x46 };
    
    /** key for decrypting license */
    private static final byte[] cipherKey = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     *  Feature bits taken from the decrypted license payload:
     *  feature n is bit (n - 1) % 8 of byte (n - 1) / 8.
     */
    private byte[] featureBits = { 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /** Decrypted License data payload */
    private byte[] decrypted = null;
    
    /** The current license instance */
    private static License instance = null;
    
    /** A handle to the current instance of License. */
    private License current = null;
    
    /**
     * <p>Decrypts the license data and stores a handle to this instance.</p> 
     */
    private License(final String hexBlob) throws LicenseException
    {
    	byte[] finalBytes = ByteArray.hexStrToBytes(hexBlob);
        decryptLicense(finalBytes);

        // Store our own handle to the current instance
        current = this;
    }
    
    /**
     * Initialise the License.
     * 
     * @param hexBlob Hexadecimal String representation of the license data
     * @throws LicenseException if the license has already been initialised
     */
    public static License initialise(final String hexBlob) 
    		throws LicenseException
    {
        if (instance != null)
        {
            throw new LicenseException("The license has already been initialised.");
        }
        instance = new License(hexBlob);
        return instance;
    }
    
    /**
     * Get an instance of the {@link License} object.
     * 
     * @return instance of license
     * @throws LicenseException if the {@link License} has not been initialised
     */
    public static License getInstance() throws LicenseException
    {
        if (instance == null)
        {
            throw new LicenseException("The license has not been initialised.");
        }
        return instance.current;
    }
   
    /**
     * <p>Clear the {@link License} payload, this should be called when your code no longer needs 
     * access to the license data.</p>
     */
    public static void clear() throws LicenseException
    {
        if (instance != null)
        {
            // don't leave the encoded options set
            ByteArray.overwriteBuffer(instance.featureBits);
            instance.current = null;
        }
        instance = null;
    }
    
    /**
     * <p>Is the specified feature enabled for this license?</p>
     * 
     * @param feature License feature / option value (options are numbered 1 to 64)
     * 
     * @return true <em>if</em> the feature is enabled, false <em>if</em> the feature is not enabled
     * 
     * @throws LicenseException if the license has not been initialised or the option number is invalid (<1 or >64)
     */
    public boolean isFeatureEnabled(final int feature) throws LicenseException
    {
    	
    	if (instance == null)
        {
            throw new LicenseException("The license has not been initialised.");
        }
    	if (feature > featureBits.length * 8 || feature <= 0)  
        {
            throw new LicenseException("Feature numbers allowed: " + 
            "min 1, max " + featureBits.length * 8 + ". " + feature + " is not allowed");
        }

        int index = (feature - 1) / 8;
        int bitPos = (feature - 1) % 8;        
        int bitMask = 1 << bitPos;
        
        if ((featureBits[index] & bitMask) == 0)
            return false;
        else
            return true;
    }
    
    /**
     * <p>Get the short value of a two-byte field in the decrypted license payload.</p>
     * 
     * @param offset two-byte field offset in the decrypted license payload
     * 
     * @return value of the two-byte field in the decrypted license payload. 
     * 
     * @throws LicenseException if the license has not been initialised or the offset value is invalid (<1 or >49)
     */  
    public int getPayloadShort(final int offset) throws LicenseException
    {
    	 if (instance == null)
         {
             throw new LicenseException("The license has not been initialised.");
         }
     	if (offset > 49 || offset <= 0)  
         {
             throw new LicenseException("Offset must be between 0 and 48.");
         }

        int byteNo = offset/8;
        return ByteArray.getShortBE(decrypted, byteNo);
    }

    /**
     * <p>
     * Decrypt the licence information.
     * </p>
     * <p>
     * If successful sets the internal data parameters for the license object.
     * </p>
     */
    private void decryptLicense(final byte[] license) throws LicenseException
    {
        try
        {
            decrypted = Platform.getInstance().getCryptoFactory().createEngine(1, cipherKey).decrypt(license);
            
            long exp = ByteArray.getLongBE(decrypted, 16, 8);
            for (int i = 7; i >= 0; i--)
            {
                featureBits[7 - i] = (byte) decrypted[i+24];
            }
            
            if (System.currentTimeMillis() > exp)
            {
                throw new LicenseException("License expired");
            }

            for (int i = 7; i >= 0; i--)
            {
                featureBits[7 - i] = (byte) decrypted[i + 24];
            }
        }
        catch (final IllegalStateException ex)
        {
            throw new LicenseException("IllegalStateException");
        }
        catch (final CryptoException ex)
        {
            throw new LicenseException("CipherException");
        }  
    }    
}

/*
 * Routes APDU exchanges to simulated applets chosen by AID. Each exchange first calls open, which
 * looks up the lower-cased AID in a static map shared by every connection. If the AID is not
 * there, open picks an applet by exact match or by prefix and stores it in currentApplet. exchange
 * then hands the command to that applet and logs both directions. close and release clear
 * currentApplet and remove entries from the shared map.
 */
package com.calrolix.emulatedsecureelement;

import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeConnectionTypes;
import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * An emulated secure element connection that routes APDUs to simulated applets by AID.
 */
public class EmulatedSeConnection implements SeConnection{

    private static final String TAG = EmulatedSeConnection.class.getSimpleName();

    /**
     * Static, so every connection instance sees the same entries; lookups and removals always use
     * the lower-cased AID.
     */
    private static Map<String,ApduHandler> activeApplets = new HashMap<>();
    private ApduHandler currentApplet;

    /**
     * Waits 10 ms before each open and each exchange; an interrupt is printed and swallowed, so
     * the call still goes ahead.
     */
    private static void pause(){
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close(String aid) throws SeConnectionException {
        currentApplet = null;
        // Only this AID's map entry goes; applets registered for other AIDs stay in the map.
        activeApplets.remove(aid.toLowerCase());
    }

    @Override
    public void deregisterListener(String registeredAid) {

    }

    @Override
    public void enableContactlessInterface(boolean isEnable) throws SeConnectionException {

    }


    @Override
    public byte[] exchange( String aid, final byte[] command ) throws SeConnectionException {
        // Resolves the applet again on every exchange, so callers need not call open first; an
        // unknown AID throws here before anything is sent.
        open( aid );

        pause();

        Log.d( TAG, "Sending Contact APDU: " + ByteArray.bytesToHexString( command ) );

        // An exception thrown by the applet passes straight to the caller, and the response log
        // line is skipped.
        byte[] response = currentApplet.process(command);

        Log.d( TAG, "Received APDU Response: " + ByteArray.bytesToHexString( response ) );

        return response;
    }

    @Override
    public byte[] getSelectResponse(final String aid) {
        return null;
    }

    @Override
    public int getType() {
        return SeConnectionTypes.EMULATED;
    }


    @Override
    public boolean isCallingBackSupported() {
        return true;
    }

    @Override
    public boolean isWakeupOnEventSupported() {
        return true;
    }

    @Override
    public void open(String aid) throws SeConnectionException {
        pause();

        aid = aid.toLowerCase();

        currentApplet = activeApplets.get(aid);

        if( currentApplet == null ){
            // The exact AID is tested before the prefix rules; case does not matter because aid
            // was lower-cased above.
            if( aid.equals("325041592e5359532e4444463031") ){
                Log.d( TAG, "Selecting PPSE." );
                currentApplet = PpseApplet.getInstance();
            }else if( aid.startsWith( "a000000003" ) ) {
                Log.d( TAG, "Selecting VMPA." );
                currentApplet = ErrorHandler.getInstance( aid );
            }else if( aid.startsWith( "a000000004" ) ){
                Log.d( TAG, "Selecting MCHIP." );
                currentApplet = MchipApplet.getInstance( aid );
            }else{
                Log.d( TAG, "No Applet Detected." );
                // currentApplet is left null after this throw.
                throw new SeConnectionException(null, "Applet not found", SeConnectionException.REASON_APPLET_NOT_PRESENT);
            }
        }


    }

    @Override
    public void registerListener( String registeredAid, SeListener seListener ) {

    }

    @Override
    public void release() {
        currentApplet = null;
        // Empties the shared map, which affects every connection instance and not only this one.
        activeApplets.clear();
    }
}

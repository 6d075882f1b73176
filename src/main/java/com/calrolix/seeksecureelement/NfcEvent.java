/*
 * Activity that turns an NFC transaction intent into a listener call. It extracts the selected
 * AID, plus the event data for one action, and hands them to the listener registered for that AID
 * in a static, process-wide map keyed by upper-case hex AID, so matching ignores case. When no
 * listener matches, the event is forwarded as an NFC_TRANSACTION activity intent; either way the
 * activity finishes at once.
 */
package com.calrolix.seeksecureelement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.ByteArray;

import java.util.HashMap;
import java.util.Map;

public class NfcEvent extends Activity
{
    /**
     * Action of the intent started when no listener is registered for the selected AID.
     */
    public static final String NFC_TRANSACTION = "com.calrolix.nfcevent.NFC_TRANSACTION";
    public static final String AID_SELECTED = "com.android.nfc_extras.action.AID_SELECTED";
    public static final String EXTRA_AID = "com.android.nfc_extras.extra.AID";
    public static final String EXTRA_AID_GSMA = "com.gsma.services.nfc.extra.AID";
    public static final String TAG_AID = "TAG_AID";
    public static final String TAG_PARAMS = "TAG_PARAMS";
    public static final String TRANSACTION_DETECTED = "android.nfc.action.TRANSACTION_DETECTED";
    public static final String TRANSACTION_EVENT_GSMA = "com.gsma.services.nfc.action.TRANSACTION_EVENT";
    /**
     * Shared by all instances and by NfcReceiver; entries are added through addListener and
     * dropped only through removeListener.
     */
    private static Map<String, SeListener> listeners =
            new HashMap<>();
    private String aid = null;
    private byte[] data = null;

    static void removeListener(String aid)
    {
        if (aid != null)
        {
            // A null AID skips upper-casing; removing a null key is then a no-op, as addListener
            // never stores one.
            aid = aid.toUpperCase();
        }
        listeners.remove(aid);
    }

    static void addListener(String aid, SeListener listener)
    {
        aid = aid.toUpperCase();
        // The first listener registered for an AID is kept; later registrations for that AID are
        // ignored until it is removed.
        if (!listeners.containsKey(aid))
        {
            listeners.put(aid, listener);
        }
    }

    /**
     * Returns true only if a listener for the AID existed and was called; a null AID finds none.
     */
    static boolean notifyListener(String aid, byte[] retrievedData)
    {
        boolean valid = false;
        if (aid != null)
        {
            aid = aid.toUpperCase();
            if (listeners.containsKey(aid))
            {
                listeners.get(aid).contactlessReaderDetected(retrievedData);
                valid = true;
            }
        }
        return valid;
    }

    public NfcEvent()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        Intent sourceIntent = getIntent();
        String action = sourceIntent.getAction();
        byte[] aidData = null;
        // Extract the AID (and data) from whichever transaction intent was received.
        if (action.equals(TRANSACTION_DETECTED))
        {
            aidData = sourceIntent.getByteArrayExtra("android.nfc.extra.AID");
            if (aidData == null)
            {
                // Without the AID extra, the AID is the hex text after the first ':0/' in the data
                // URI, e.g. '...:0/A000000003' gives 'A000000003'.
                String uri = sourceIntent.getDataString();
                String hexAID = uri.substring(":0/".length() + uri.indexOf(":0/", 0));
                aidData = ByteArray.hexStrToBytes(hexAID);
            }
            // Event data is read only for this action; for the other two it stays null.
            data = sourceIntent.getByteArrayExtra("android.nfc.extra.DATA");
        }
        else if (action.equals(TRANSACTION_EVENT_GSMA))
        {
            aidData = sourceIntent.getByteArrayExtra(EXTRA_AID_GSMA);
        }
        else if (action.equals(AID_SELECTED))
        {
            aidData = sourceIntent.getByteArrayExtra(EXTRA_AID);
        }
        if (aidData != null)
        {
            // Normalised to upper-case hex with no separator, the form used for the listener map
            // keys.
            this.aid = (ByteArray.bytesToHexString(aidData, 0, aidData.length, "")).toUpperCase();
        }
        if (!NfcEvent.notifyListener(aid, data))
        {
            // No listener registered: forward the event as an activity intent
            Intent intent = new Intent();
            intent.setAction(NfcEvent.NFC_TRANSACTION);
            if (aid != null)
            {
                intent.putExtra(NfcEvent.TAG_AID, this.aid);
            }
            if (data != null)
            {
                intent.putExtra(NfcEvent.TAG_PARAMS, this.data);
            }
            // Brings an existing instance of the target activity to the front instead of creating
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        finish();
    }
}

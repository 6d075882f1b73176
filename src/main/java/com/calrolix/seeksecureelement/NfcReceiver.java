/*
 * Broadcast receiver for the NFC extras actions; only an AID selection does any work, while field
 * on/off, card removal and APDU receipt are just logged at debug level. A selection is handed,
 * with no data, to the listener registered in NfcEvent for the hex AID, and otherwise forwarded as
 * an NFC_TRANSACTION activity intent, the same fallback NfcEvent uses.
 */
package com.calrolix.seeksecureelement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calrolix.utilities.ByteArray;

public class NfcReceiver extends BroadcastReceiver
{

    public static final String ACTION_AID_SELECTED = "com.android.nfc_extras.action.AID_SELECTED";

    public static final String ACTION_APDU_RECEIVED = "com.android.nfc_extras.action.APDU_RECEIVED";

    public static final String EMV_CARD_REMOVAL = "com.android.nfc_extras.action.EMV_CARD_REMOVAL";

    /**
     * Contactless field has been switched off.
     */
    public static final String RF_FIELD_OFF = "com.android.nfc_extras.action.RF_FIELD_OFF_DETECTED";

    /**
     * Contactless field has been switched on.
     */
    public static final String RF_FIELD_ON = "com.android.nfc_extras.action.RF_FIELD_ON_DETECTED";

    public static final String EXTRA_AID = "com.android.nfc_extras.extra.AID";

    public static final String EXTRA_APDU_BYTES = "com.android.nfc_extras.extra.APDU_BYTES";

    private static final String LOG_TAG = NfcReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (RF_FIELD_ON.equals(action))
        {
            Log.d(LOG_TAG, "RF Field On detected.");
        }
        else if (ACTION_AID_SELECTED.equals(action))
        {
            byte[] aidData = intent.getByteArrayExtra(NfcReceiver.EXTRA_AID);
            // Hex string with no separator; NfcEvent.notifyListener upper-cases it before the
            // lookup.
            String aid = ByteArray.bytesToHexString(aidData, "");
            boolean valid = NfcEvent.notifyListener(aid, null);
            if (!valid)
            {
                // No listener registered: forward the event as an activity intent
                Intent forwardIntent = new Intent();
                forwardIntent.setAction(NfcEvent.NFC_TRANSACTION);
                // The AID extra is added only when the broadcast carried an AID.
                if (aidData != null)
                {
                    forwardIntent.putExtra(NfcEvent.TAG_AID, aid);
                }
                // A receiver's context is not an activity, so NEW_TASK is required to start one;
                // REORDER_TO_FRONT reuses an existing instance.
                forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(forwardIntent);
            }

        }
        else if (EMV_CARD_REMOVAL.equals(action))
        {
            Log.d(LOG_TAG, "Card removal.");
        }
        else if (ACTION_APDU_RECEIVED.equals(action))
        {
            Log.d(LOG_TAG, "ACTION_APDU_RECEIVED");
        }
        else if (RF_FIELD_OFF.equals(action))
        {
            Log.d(LOG_TAG, "RF Field Off detected.");
        }
    }

}

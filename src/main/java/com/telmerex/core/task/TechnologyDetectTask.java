/*
 * Probes the device for supported secure-element profiles on a background thread, then reports
 * them on the main thread. There are three probes, in order: the serial number read from an
 * SD-card element (SMC_DEFI, which also sets the card id), a BLE element that answers
 * isBleSupported (BLE), and the presence of an NFC adapter (UICC). Each probe is skipped once the
 * task is cancelled. Each probe swallows its own exceptions, so one failing probe does not stop
 * the later ones. The profile list keeps probe order and may be empty.
 */
package com.telmerex.core.task;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;

import com.calrolix.lokplatform.PlatformException;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.telmerex.core.TelmerexSdk;
import com.telmerex.core.callback.StringCallback;
import com.telmerex.core.connection.BleConnection;
import com.telmerex.core.connection.SerialNumberReader;
import com.telmerex.core.connection.TechnologyFactory;

import java.util.ArrayList;
import java.util.List;

public final class TechnologyDetectTask extends AsyncTask {

    private TelmerexSdk registry;
    private TechnologiesListener listener;
    private BLEListener bleListener;
    private StringCallback callback;
    private Context context;
    /**
     * Set only when a non-empty serial number is read, so it also decides whether callback is
     * called.
     */
    private String cardId = null;

    /**
     * Filled on the background thread and handed to the listener in onPostExecute.
     */
    private List<ProfileIDs> profiles = new ArrayList<>();

    public TechnologyDetectTask(TelmerexSdk registry, Context context,
                                TechnologiesListener listener,
                                BLEListener bleListener,
                                StringCallback callback) {
        this.registry = registry;
        this.context = context;
        this.listener = listener;
        this.bleListener = bleListener;
        this.callback = callback;

        registry.setTask(this);
    }

    private Void detectTechnologies() {

        // Detect SMC DEFI profile.
        if (!isCancelled()) {
            try {

                final SeConnection seConnection = registry.getSeConnection(SeType.SDCARD, true);
                SerialNumberReader reader = new SerialNumberReader(seConnection, "A000000003000000");

                // readSerialNumber logs its own connection errors and returns null, so these
                // catches only see failures in getting the connection.
                final String serialNumber = reader.readSerialNumber();


                if (serialNumber != null && !serialNumber.isEmpty()) {
                    // All whitespace is stripped from the serial before it becomes the card id.
                    cardId = serialNumber.replaceAll("\\s+","");
                    profiles.add(ProfileIDs.SMC_DEFI);
                }

            } catch (SeConnectionException se) {

            } catch (SETypeNotSupportedException se) {

            } catch (PlatformException pe) {

            }
        }

        // Detect BLE profiles.
        if (!isCancelled()) {
            try {
                final SeConnection seConnection = registry.getSeConnection(SeType.BLE, true);

                // A null connection means no BLE element, and the BLE profile is not added.
                if (seConnection != null) {

                    // The cast holds because create returns a BleConnection for BLE.
                    BleConnection connection = (BleConnection) TechnologyFactory.create(Technologies.BLE, seConnection, bleListener, registry);

                    // Blocks this background thread on a JSON exchange; connection errors come
                    // back as false, not as an exception.
                    final boolean isBleSupported = connection.isBleSupported();

                    if (isBleSupported) {
                        profiles.add(ProfileIDs.BLE);
                    }
                }
            } catch (SETypeNotSupportedException se) {

            } catch (PlatformException pe) {

            }
        }

        // Detect UICC profiles.
        if (!isCancelled()) {
            final NfcManager manager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();

            // Only the presence of an adapter is checked, not whether NFC is turned on.
            if (adapter != null) {

                profiles.add(ProfileIDs.UICC);
            }
        }

        return null;
    }



    @Override
    protected Object doInBackground(Object[] params) {
        return detectTechnologies();
    }

    @Override
    protected void onPostExecute(Object result) {

        // Called only when a card id was found; nothing reports its absence to this callback.
        if (callback != null) {
            if (cardId != null)
                callback.onSuccess(cardId);
        }

        // Gets the list even when it is empty.
        if (listener != null)
            listener.supportedTechnologies(this.profiles);
    }
}

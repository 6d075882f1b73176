/*
 * Runs card operations against an MChip applet for a listener. Each public request checks the
 * inherited uiPaired and pinBlocked state, stores its arguments in fields, sets the inherited
 * operation code and submits this object as an async task. start() then runs the chosen operation
 * over the ApduSession and reports through the listener. A pair request (operation 0) must succeed
 * first, because it loads appletInfo and pairingRecord and sets uiPaired, which the other requests
 * check. The pairing state persists as a one-byte record in the persistent store's MCHIP_TABLE,
 * keyed by the applet AID.
 */
package com.calrolix.mpl.mchip;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.core.reader.ext.ExtendedListener;
import com.calrolix.core.reader.ext.ExtendedReaderListener;
import com.calrolix.core.reader.ext.ExtendedSession;
import com.calrolix.core.reader.ext.ExtendedSettings;
import com.calrolix.protocol.extended.data.DataRecord;
import com.calrolix.core.reader.EventSink;
import com.calrolix.core.reader.ReaderListener;
import com.calrolix.core.reader.SessionTimer;
import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.mpl.common.FeatureFlags;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.errors.AppletException;
import com.calrolix.mpl.errors.CodedException;
import com.calrolix.mpl.c.appinfo.ApduSession;
import com.calrolix.mpl.c.appinfo.CardLayoutDescriptor;
import com.calrolix.mpl.c.card.CardIdentity;
import com.calrolix.mpl.c.card.PaymentSession;
import com.calrolix.utilities.async.AsyncRequestTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MChipManager
        extends FeatureFlags
        implements ExtendedSession,
        CardReader, AsyncRequestTask {

    /**
     * Pairing state kept in memory and persisted. A new record starts at 1, and only state 0 makes
     * isPairingConfirmed and isPairingAccepted return true.
     */
    static final 
            class PairingRecord {

        public byte state;

        public PairingRecord() {
            state = 1;
        }

        /**
         * Writes exactly one byte, which matches the length check start() applies when it loads a
         * stored record.
         */
        public final 
        byte[] serialize() 
        throws IOException 
        {
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(dataStream);

            s.writeByte(state);

            return dataStream.toByteArray();
        }
    }
    private ExtendedListener listener;
    private ApduSession apdu;
    private AppletInfo appletInfo = null;
    /**
     * newPin and currentSecret carry arguments from a request to the next start() run; operation 3
     * clears both in its finally block.
     */
    private Passcode newPin;
    private PairingRecord pairingRecord = null;
    private String currentSecret;
    /**
     * Built lazily by ensureSession and reused afterwards; release() shuts it down and drops it,
     * so the next use builds a new one.
     */
    private PaymentSession commandHandler;

    private MChipManager(ExtendedListener listener, int flags, String aid) {
        super(listener, flags, aid);
        this.listener = listener;
        // Runs after super(), so the inherited connection is already set when the ApduSession is
        // built on it.
        apdu = new ApduSession(connection, aid);
    }

    public static 
    ExtendedSession create(ExtendedListener cb, int flags, String name) 
    {
        if (null == cb) {
            throw new IllegalArgumentException("Listener must be provided");
        }
        if (null == name) {
            throw new IllegalArgumentException("MChip AID must be provided");
        }
        return new MChipManager(cb, flags, name);
    }

    private 
    PaymentSession ensureSession() {
        if (null == commandHandler) {
            commandHandler = new PaymentSession(null, this, apdu);
        }
        return commandHandler;
    }

    /**
     * Reads pairingRecord, which stays null until start() has run a pair operation, so calling
     * this before that throws NullPointerException.
     */
    @Override
    public final 
    boolean isPairingConfirmed() {
        return 0 == pairingRecord.state;
    }

    @Override
    public final 
    SessionTimer openSession(EventSink cb)
            throws ProtocolRuntimeException, CardRuntimeException {
        // Extended listeners get the payment session; any other sink falls back to the superclass
        // session.
        return cb instanceof ExtendedReaderListener
               ? openExtendedSession((ExtendedReaderListener) cb)
               : super.openSession(cb);
    }

    @Override
    public final 
    ExtendedSettings openExtendedSession(ExtendedReaderListener cb)
            throws ProtocolRuntimeException, CardRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip Applet");
        }
        // ensureSession assigns commandHandler itself, so the returned value needs no assignment
        // here.
        if (null == commandHandler) {
            ensureSession();
        }
        commandHandler.setCallback(cb);
        return commandHandler;
    }

    @Override
    public final 
    void release() {
        // The superclass is released first, apdu is closed in the finally block even if a retry
        // setting throws, and only then is the payment session shut down.
        super.release();

        try {
            apdu.setMaxRetries(3);
            apdu.setMaxRetries(4);
        } catch (Exception ignore) {
        } finally {
            apdu.close();
        }

        if (null != commandHandler) {
            commandHandler.shutdown();
            commandHandler = null;
        }
    }

    @Override
    public final 
    void changePin(String oldMpin, String newMpin)
            throws IllegalArgumentException, CardRuntimeException, SessionException, ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        if (pinBlocked) {
            throw new ProtocolRuntimeException("Can only change PIN when it isn't blocked");
        }
        if (null == oldMpin) {
            throw new IllegalArgumentException("Must specifiy current PIN");
        }
        if (null == newMpin) {
            throw new IllegalArgumentException("Must specifiy new PIN");
        }
        // The object is discarded. Building it before any field is set means an exception from
        // Passcode leaves newPin, currentSecret and operation unchanged.
        new Passcode(oldMpin);

        newPin = new Passcode(newMpin);
        currentSecret = oldMpin;
        // changePin, unblockPin and resetPin all share operation 3. start() tells them apart by
        // pinBlocked and by whether newPin is null.
        operation = 3;
        submit(this);
    }

    @Override
    public final 
    void pair()
            throws SessionException, ProtocolRuntimeException {
        if (uiPaired) {
            throw new ProtocolRuntimeException("UI already paired with MChip");
        }
        // Operation 0 loads or creates the pairing record, reads the applet data and sets uiPaired
        // in start().
        operation = 0;
        submit(this);
    }

    @Override
    public final 
    void unblockPin(String puk)
            throws IllegalArgumentException, CardRuntimeException, SessionException, ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        if (!pinBlocked) {
            throw new ProtocolRuntimeException("Can only reset when PIN is blocked");
        }
        if (null == puk) {
            throw new IllegalArgumentException("Must specifiy PUK");
        }
        // Only the length is checked here, so any 8-character string passes this test.
        if (8 != puk.length()) {
            throw new IllegalArgumentException("PUK must be 8 digits");
        }
        newPin = null;
        currentSecret = puk;
        operation = 3;
        submit(this);
    }

    @Override
    public final 
    void resetPin(String puk, String newMpin)
            throws IllegalArgumentException, CardRuntimeException, SessionException, ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        if (!pinBlocked) {
            throw new ProtocolRuntimeException("Can only reset when PIN is blocked");
        }
        if (null == puk) {
            throw new IllegalArgumentException("Must specifiy PUK");
        }
        if (8 != puk.length()) {
            throw new IllegalArgumentException("PUK must be 8 digits");
        }
        if (null == newMpin) {
            throw new IllegalArgumentException("Must specifiy new mPIN");
        }
        // The bounds are inclusive: lengths 4 and 12 pass, while 3 and 13 throw.
        if (4 > newMpin.length() || 12 < newMpin.length()) {
            throw new IllegalArgumentException("mPIN must be between 4 and 12 digits");
        }
        newPin = new Passcode(newMpin);
        currentSecret = puk;
        operation = 3;
        submit(this);
    }

    /**
     * With true, bit 0 is cleared, which turns state 1 into 0 so pairing reads as accepted. With
     * false, the state is unchanged but still written back. A pair operation must have run first,
     * or pairingRecord is null.
     */
    public final 
    void savePairing(boolean pairOrDeclines) {
        if (pairOrDeclines) {
            pairingRecord.state &= 0xfe;
        }
        updatePairingRecord(pairingRecord);
    }

    /**
     * saveRecord replaces the stored bytes for this AID. Store and serialization failures are
     * swallowed, so the in-memory record keeps the new state either way.
     */
    private 
    void updatePairingRecord(final PairingRecord pr) {
        try {
            com.calrolix.lokplatform.persistence.PersistentStore store =
                    Platform.getInstance().getPersistentStore();

            store.saveRecord("MCHIP_TABLE",
                             apdu.getAid(),
                             pr.serialize());
        } catch (PersistentStoreException pse) {
        } catch (IOException ioe) {
        }
    }

    @Override
    public final 
    boolean isPairingAccepted() {
        return 0 == pairingRecord.state;
    }

    @Override
    public final 
    void refreshStatus()
            throws SessionException, ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        operation = 1;
        submit(this);
    }

    @Override
    public final 
    void requestVerification()
            throws SessionException, ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        operation = 4;
        submit(this);
    }

    @Override
    public final 
    boolean isAppletFlagSet()
            throws ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        // Reports bit 0x80 of the applet's flags; appletInfo is loaded during the pair operation.
        return appletInfo.getFlags().isBit7();
    }

    @Override
    public final 
    void cancel() {
        // The queued task is cancelled first, then any timeout running in the payment session.
        cancelPending();
        if (null != commandHandler) {
            commandHandler.cancelTimeout();
        }
    }

    @Override
    public final 
    String getCardholderName()
            throws ProtocolRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        return appletInfo.getHolderName();
    }

    @Override
    public final 
    void requestCardLayout()
            throws ProtocolRuntimeException, CardRuntimeException, SessionException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        operation = 2;
        submit(this);
    }

    @Override
    public final 
    DataRecord getCardLayoutRecord()
            throws ProtocolRuntimeException, CardRuntimeException {
        if (!uiPaired) {
            throw new ProtocolRuntimeException("UI not paired with MChip");
        }
        return appletInfo.getCardLayout();
    }

    /**
     * Null until a pair operation has loaded it.
     */
    @Override
    public final 
    AppletInfo getAppletInfo() {
        return appletInfo;
    }

    public final 
    ReaderListener getListener() {
        return listener;
    }

    /**
     * Runs whichever operation the latest request stored. result starts at 2, which is what gets
     * reported when the PIN has no tries left.
     */
    @Override
    public final 
    void start() {
        try {
            int result = 2;
            boolean paired = false;

            switch (operation) {
            case 0:
                // Pair with card
                apdu.setMaxRetries(3);

                String aid = apdu.getAid();

                // Cleared so that a failed or absent load below is treated as a first pairing
                // rather than reusing an earlier record.
                pairingRecord = null;

                try {
                    com.calrolix.lokplatform.persistence.PersistentStore store =
                            Platform.getInstance().getPersistentStore();

                    byte serialised[] = store.loadRecord("MCHIP_TABLE",
                                                         aid);

                    if (null != serialised) {
                        // A stored record of any length other than one byte raises IOException.
                        // The catch below swallows it, which leaves pairingRecord null, so a new
                        // record is created.
                        if (null == serialised || 1 != serialised.length) {
                            throw new IOException("Serialised data incorrect length.");
                        }


                        ByteArrayInputStream dataStream =
                                new ByteArrayInputStream(serialised);
                        DataInputStream s = new DataInputStream(dataStream);
                        PairingRecord pr = new PairingRecord();

                        pr.state = s.readByte();
                        pairingRecord = pr;
                    }
                } catch (PersistentStoreException e) {
                } catch (IOException ioe) {
                }

                // An existing record marks this as a repeat pairing. Otherwise the applet is
                // prepared with 3 and a fresh state-1 record is added to the store.
                if (null != pairingRecord) {
                    paired = true;
                } else {
                    prepareApplet((byte) 3);
                    pairingRecord = new PairingRecord();
                    try {
                        Platform.getInstance().getPersistentStore().addRecord("MCHIP_TABLE",
                                                                              aid,
                                                                              pairingRecord.serialize());
                    } catch (PersistentStoreException e) {
                    } catch (IOException ioe) {
                    }
                }

                appletInfo = AppletInfo.load(apdu);
                CardIdentity reply = apdu.getStatus();

                // uiPaired is set only after AppletInfo.load and getStatus succeed, so an
                // exception in either leaves the manager unpaired.
                uiPaired = true;
                int status = reply.getDataOffset();

                // Example: with 0 PIN tries left, pinBlocked becomes true and the listener gets 2.
                // Otherwise it gets the status reply's data offset.
                if (0 == apdu.getPinTriesRemaining()) {
                    pinBlocked = true;
                } else {
                    result = status;
                }
                // The first argument is 1 when a stored record was found and 0 when it was just
                // created.
                listener.onStatusChanged(paired ? 1 : 0, result);
                break;
            case 1:
                reply = apdu.getStatus();
                result = reply.getDataOffset();
                // The status value is replaced by 2 whenever no PIN tries remain, as in the pair
                // path.
                if (0 == apdu.getPinTriesRemaining()) {
                    result = 2;
                }
                listener.onEvent(result);
                break;

            case 2:
                // The layout is fetched and reported only if verifyAccess succeeds; otherwise
                // nothing reaches the listener.
                if (verifyAccess(apdu, (byte) 0, 1)) {
                    CardLayoutDescriptor data = apdu.getCardLayout();

                    listener.onCardLayout(data);
                }
                break;
            case 3:
                try {
                    // Processing options come first. For changePin the current PIN is verified and
                    // currentSecret is then nulled, so changeOfflinePin gets null. For unblock and
                    // reset the PIN is blocked, so the PUK goes to changeOfflinePin unchanged.
                    apdu.getProcessingOptions();
                    if (!pinBlocked) {
                        Passcode currentMpinCode = new Passcode(currentSecret);

                        apdu.verifyPin((byte) 0, currentMpinCode);
                        currentSecret = null;
                    }
                    apdu.changeOfflinePin(newPin, currentSecret);
                    reply = apdu.getStatus();
                    result = reply.getDataOffset();
                    listener.onWarning(result);
                    // Reached only after a successful change, so a PUK-based reset unblocks the
                    // PIN here.
                    pinBlocked = false;
                } catch (CodedException sce) {
                    // A positive code goes to onCardRemoved. A code of zero or below marks the PIN
                    // blocked and reports field change 2.
                    result = sce.getCode();
                    if (result > 0) {
                        listener.onCardRemoved(this, result);
                    } else {
                        pinBlocked = true;
                        listener.onFieldChange(2);
                    }
                } catch (AppletException e) {
                    listener.clearCallback();
                } finally {
                    // Both secrets are cleared whatever the outcome, so they don't outlive a
                    // single attempt.
                    newPin = null;
                    currentSecret = null;
                }
                break;
            case 4:
                // Same gate as the layout request but with 3; the status is reported through
                // onError only when access is granted.
                if (verifyAccess(apdu, (byte) 0, 3)) {
                    reply = apdu.getStatus();
                    result = reply.getDataOffset();
                    listener.onError(result);
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception from the operations ends here, and the finally block still closes
            // apdu.
            reportError(e);
        } finally {
            apdu.close();
        }
        // This check sits after the try block, so the payment session is created if needed and
        // activated after every pair operation, including a failed one.
        if (0 == operation) {
            ensureSession().activate();
        }
    }

    @Override
    public final 
    void terminate() {
    }
}

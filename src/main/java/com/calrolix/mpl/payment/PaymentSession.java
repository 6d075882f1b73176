/*
 * Runs one queued card request per start() call, picking the branch from pendingAction, which the
 * public request methods set before handing this task to the PalConnection. Most branches read the
 * command header stored in card block 40784, change its flags and write it back. Depending on the
 * mode and license features 36 or 33, they also switch contactless on or off, update PPSE
 * registration, and activate the terminal or enable the applet through CrsManager. Results go to
 * the WalletChannel callback. The timer thread and the request thread share timeoutTask and
 * cancelled under lock, so a tap, endSession or abortPending can take over a pending timeout.
 */
package com.calrolix.mpl.payment;

import com.calrolix.core.SessionException;
import com.calrolix.core.card.WalletChannel;
import com.calrolix.core.card.ProfileInfo;
import com.calrolix.core.card.PurseListener;
import com.calrolix.core.card.SecureElement;
import com.calrolix.core.card.WalletFile;
import com.calrolix.lokplatform.license.License;
import com.calrolix.mpl.common.FeatureFlags;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.errors.CodedException;
import com.calrolix.mpl.pal.PalConnection;
import com.calrolix.mpl.pal.PalInstanceData;
import com.calrolix.mpl.pal.VmaConfig;
import com.calrolix.mpl.pal.VmpaHandler;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.mpl.applet.CommandHeader;
import com.calrolix.mpl.transaction.CardTransaction;
import com.calrolix.mpl.transaction.IuroData;
import com.calrolix.mpl.ppse.Ppse;
import com.calrolix.mpl.status.CrsManager;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.Currency;
import com.calrolix.utilities.async.AsyncRequestTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Card session that runs the request queued on the {@link PalConnection}:
 * connect, listener refresh, mode change, record listing and tap handling.
 * <p>
 * Results are reported through the {@link WalletChannel} callback. After a connect,
 * or a tap that needs a second one, a timer (30 s by default, see
 * {@link #setTimeoutMillis(long) setTimeoutMillis}) restores the card state and
 * reports a record of kind 3 unless the session was cancelled.
 */
public class PaymentSession implements PurseListener, WalletFile, SeListener, AsyncRequestTask {

   /**
    * Marks "not set" for the modes and for a header's security level. It is also the kind of the
    * placeholder record built when a tap has no security level or no readable record.
    */
   public static final int NONE = -1;
    /**
     * Each public request method stores one of these codes before registering this task, and
     * start() switches on it. PENDING_NONE matches no case, so start() then only closes the
     * reader.
     */
    private static final int PENDING_NONE = NONE;
    private static final int PENDING_CONNECT = 1;
    private static final int PENDING_CALLBACK = 2;
    private static final int PENDING_CHANGE_MODE = 3;
    private static final int PENDING_LIST_APPLETS = 4;
    private static final int PENDING_TAP = 5;

    /**
     * Each request method overwrites this without checking it, so a request made before start()
     * reads it replaces the earlier one.
     */
    private int pendingAction = PENDING_NONE;
    /**
     * Passed to callback.onDelay and to the timer after a successful connect and after a tap of
     * security level 1.
     */
    private long timeoutMillis = 30000;
    /**
     * Set by attachListener and cleared at the end of the PENDING_CALLBACK branch. The forwarding
     * methods onStateChanged, onProfileUpdated and onError dereference it.
     */
    private PurseListener purseListener;
    /**
     * Cleared at the start of the PENDING_CALLBACK branch and set by onProfileUpdated during its
     * transactions. It decides whether errProfs looks at header bit 10.
     */
    private boolean failed;
    /**
     * Holds the currency of the last tap of security level 0, and is null after any other tap. The
     * callback branch compares it by reference with the configured default.
     */
    private Currency currency;
    /**
     * Record bytes for the next tap. The card's first record is read only when this is null, and
     * it is cleared after parsing.
     */
    private byte[] pendingData;
    /**
     * Guarded by lock. PaymentTimeoutTask.run compares itself with this field, so nulling or
     * replacing it disarms an already started task.
     */
    private TimerTask timeoutTask;
    /**
     * Non-null only while the callback branch runs a CardTransaction, so terminate() can abort it.
     */
    private CardTransaction activeProcessor;
    // payment mode: 0 always, 1 when paired, 2 consumer initiated
    private int currentMode = NONE;
    /**
     * Mode requested by setMode. changeState applies it from start(), and only changeState changes
     * currentMode.
     */
    private int paymentMode = NONE;
    private PalInstanceData config = null;
    private VmaConfig policy = null;
    /**
     * Serialises timeoutTask and the cancelled handoff between the timer thread and the request
     * thread. The timeout task calls notify on it when done.
     */
    private Object lock = new Object();
    /**
     * Each schedule call gets a new PaymentTimeoutTask, because a java.util.TimerTask cannot be
     * scheduled twice.
     */
    private Timer timer = new Timer();
    /**
     * Set by terminate and abortPending, and reset at every start() and after each timeout run.
     * While true it suppresses the kind 3 record and the callback branch's onEventFlag.
     */
    private boolean cancelled = false;

    private WalletChannel callback;

    private PalConnection commandQueue;
    private CardSession seReader;

    public PaymentSession(WalletChannel callback, PalConnection pal,
                          CardSession mPos, PalInstanceData config) {
        this.callback = callback;
        this.commandQueue = pal;
        this.seReader = mPos;
        this.config = config;
        policy = config.getVmaConfig();
        // The listener is registered only when the card reports SE callback support.
        if (mPos.isSeCallbackSupported()) {
            mPos.registerListener(this);
        }

    }

    /**
     * Returns true only when pass is non-null and activateTerminal(1, pass) does not throw. A null
     * pass returns false without touching the card.
     */
    private boolean sendCommand(Passcode pass) {
        int status = 0;
        boolean success = true;
        if (pass != null) {
            try {
                seReader.activateTerminal(1, pass);
            } catch (CodedException e) {
                success = false;
            }
            status = (success) ? 1 : 0;
        }

        return status == 1;
    }

    /**
     * Prepares the card for a connect. Returns false when a needed passcode is not supplied, when
     * mode 2 header flags require a passcode that is missing, or when terminal activation fails.
     * Otherwise, for mode 2, it leaves contactless enabled.
     */
    private boolean canProceed() {
        boolean r = false;

        // 0xC0 with extended policy flags, otherwise 0x80. It is passed as the option byte to
        // fetchResponse.
        int command = policy.hasExtendedFlags() ? 0xC0 : 0x80;
        // block 40784 holds the card's command header
        byte[] data = seReader.readBlock(40784);
        CommandHeader hdr = CommandHeader.wrap(data);

        boolean newPaymentMode = false;
        // Under feature 36, an inactive terminal makes a passcode necessary and later triggers
        // activation.
        if (License.getInstance().isFeatureEnabled(36)) {
            newPaymentMode = !seReader.isActivated();
        }

        Passcode pass = null;
        // Because && binds tighter than ||, a passcode is fetched only with passcode support plus
        // one of: header flag 0x40, header flag 0x80 together with policy byte 2 bit 5, mode 0 or
        // 1, or an inactive terminal.
        if (config.isPasscodeSupported() &&
                (hdr.hasFlag3x40() ||
                        hdr.hasFlag3x80() && policy.isByte2Bit5Set() ||
                        (currentMode == 1 || currentMode == 0) ||
                        newPaymentMode)) {
            pass = commandQueue.fetchResponse(seReader, (byte) command, 0);
            // With no passcode, the header is read again instead of reusing hdr, sent
            // asynchronously and its command cancelled, and the connect fails.
            if (pass == null) {
                data = seReader.readBlock(40784);
                hdr = CommandHeader.wrap(data);
                if (hdr != null) {
                    commandQueue.sendAsync(hdr, false, null);
                    commandQueue.cancelCommand(hdr);
                }
                return r;
            }

        }

        // In mode 2 the extended and 0x80 class bits are cleared and written back. The connect
        // fails when no passcode was obtained while the header has flag 0x40, or flag 0x80 with
        // policy byte 2 bit 5.
        if (currentMode == 2) {
            if (pass != null || (!hdr.hasFlag3x80() || !policy.isByte2Bit5Set()) && !hdr.hasFlag3x40()) {
                hdr.setExtended(false);
                hdr.setClassBit80(false);
                seReader.writeBlock(40784, hdr.getBytes());
            } else {
                return r;
            }

        }

        // With an inactive terminal, activation is tried only if a passcode was fetched. A null
        // pass here skips activation and continues. Otherwise, under feature 33, the applet is
        // enabled in CrsManager if it is not already.
        if (newPaymentMode) {
            if (pass != null && !sendCommand(pass)) {
                return r;
            }
        } else {
            if (License.getInstance().isFeatureEnabled(33)) {
                if (!CrsManager.getInstance().isEnabled(seReader.getAid())) {
                    CrsManager.getInstance().setEnabled(seReader.getAid(), true);
                }

            }

        }

        // Mode 2 enables contactless and optionally registers as the secondary PPSE entry for this
        // one payment. finalizeSession and the tap branch undo this.
        if (currentMode == 2) {
            if (FeatureFlags.isPpseEnabled()) {
                Ppse.getInstance().registerSecondary(seReader.getAid());
            }

            seReader.enableContactless();
        }

        r = true;
        return r;
    }

    /**
     * Acts only in mode 2. It turns contactless off, sets header flags again, then deactivates the
     * terminal under feature 36 or disables the CRS applet under feature 33. It runs after a tap,
     * after a refused transmit and from the timeout.
     */
    private void finalizeSession() {
        if (currentMode == 2) {

            seReader.disableContactless();
            boolean v = true;

            byte[] data = seReader.readBlock(40784);
            CommandHeader hdr = CommandHeader.wrap(data);

            boolean extended;
            // Extended is false only when passcodes are unsupported and policy byte 2 bit 5 is
            // set, the same rule endSession uses for allowReset.
            if (!config.isPasscodeSupported() &&
                    policy.isByte2Bit5Set()) {
                extended = false;
            } else {
                extended = true;
            }

            // With byte 2 bit 6 set, extended is added only if header flag 0x80 is clear. If flags
            // 0x80 and 0x40 are not both set, chained is added under passcode support, otherwise a
            // write happens only if extended was set. Example: no passcode support, bit 5 set, bit
            // 6 clear, flags clear gives extended false, v false, and nothing is written.
            if (policy.isByte2Bit6Set()) {
                if (!hdr.hasFlag3x80() && extended) {
                    hdr.setExtended(true);
                } else {
                    v = false;
                }

            } else if (!hdr.hasFlag3x80() || !hdr.hasFlag3x40()) {
                boolean setChaining;
                if (extended) {
                    hdr.setExtended(true);
                    setChaining = true;
                } else {
                    setChaining = false;
                }

                if (config.isPasscodeSupported()) {
                    hdr.setChained(true);
                } else {
                    v = setChaining;
                }
            } else {
                v = false;
            }

            if (v) {
                seReader.writeBlock(40784, hdr.getBytes());
            }

            // Terminal deactivation errors are printed and ignored, so the session still ends.
            if (License.getInstance().isFeatureEnabled(36)) {
                try {
                    seReader.activateTerminal(0, (Passcode) null);
                } catch (CodedException e) {
                    e.printStackTrace();
                }
            } else if (License.getInstance().isFeatureEnabled(33)) {
                CrsManager.getInstance().setEnabled(seReader.getAid(), false);
            }
        }

    }

    @Override
	public void begin() throws SessionException {
        // Queues a connect, which start() runs through canProceed and then the timeout.
        pendingAction = PENDING_CONNECT;
        commandQueue.register(this);
    }

    @Override
	public void onStateChanged(int sessionState) {
        purseListener.onStateChanged(sessionState);
    }

    @Override
	public void setTimeoutMillis(long ms) {
        timeoutMillis = ms;
    }

    @Override
	public void onProfileUpdated(ProfileInfo profile) {
        // Marks the running callback branch so its errProfs reflects header bit 10.
        failed = true;
        purseListener.onProfileUpdated(profile);
    }

    @Override
	public void attachListener(PurseListener listener) throws SessionException {
        purseListener = listener;
        // Queues the callback branch. It runs transactions that report to this listener, then
        // drops it.
        pendingAction = PENDING_CALLBACK;
        commandQueue.register(this);
    }

    public void setCallback(WalletChannel callback) {
        this.callback = callback;
    }

    @Override
	public void processCard() throws SessionException {
        pendingAction = PENDING_TAP;
        commandQueue.register(this);
    }

    @Override
	public void onError(int error) {
        purseListener.onError(error);
    }

    @Override
	public void listApplets() throws SessionException {
        pendingAction = PENDING_LIST_APPLETS;
        commandQueue.register(this);
    }

    @Override
	public void setMode(int mode) throws SessionException, IllegalArgumentException {
        // Mode 0 needs isSelected and mode 1 needs isLocked. Mode 2 always passes because
        // isReadOnly returns true. The card changes only later, in changeState.
        if (0 == mode && !this.isSelected()) {
            throw new IllegalArgumentException("Always payment mode is not supported.");
        } else if (1 == mode && !this.isLocked()) {
            throw new IllegalArgumentException("When Paired payment mode is not supported.");
        } else if (2 == mode && !this.isReadOnly()) {
            throw new IllegalArgumentException("Only Consumer Initiated payment mode is not supported.");
        } else {
            this.paymentMode = mode;
            pendingAction = PENDING_CHANGE_MODE;
            commandQueue.register(this);
        }
    }

    @Override
    public void contactlessReaderDetected(byte[] transactionData) {
        // Queues a tap the same way processCard does, under lock. The transaction data is not
        // used, and a SessionException from register is dropped.
        synchronized (lock) {
            try {
                if (commandQueue != null) {
                    pendingAction = PENDING_TAP;
                    commandQueue.register(this);
                }
            } catch (SessionException se) {
            }
        }
    }

    /**
     * Returns the current payment mode
     * @return the current mode, or {@link #NONE} if none was set yet
     */
    @Override
	public int getMode() {
        return currentMode;
    }

    /**
     * Changes the payment mode of the card
     * @param targetMode the desired mode
     * @throws com.calrolix.secureelement.SeConnectionException on communications error
     */
    public void changeState(int targetMode) throws SeConnectionException {
        // Requesting the current mode only reports it again. The card is not touched.
        if (currentMode == targetMode) {
            if (callback != null) {
                callback.onEvent(currentMode);
            }

        } else {
            Passcode passcode = null;

            byte[] data = seReader.readBlock(40784);
            CommandHeader hdr = CommandHeader.wrap(data);


            // isResetNeeded holds when no mode was set yet and the connection needs no reset. A
            // downgrade is any move to a lower mode number otherwise. Example: current 2, target 0
            // gives a downgrade.
            boolean isResetNeeded = (currentMode == NONE &&
                    !commandQueue.needsReset());
            boolean isDowngradeRequested = (!isResetNeeded &&
                    targetMode < currentMode);

            if (FeatureFlags.isSkipEnabled()) {
                isDowngradeRequested = false;
            }
            boolean shouldDropPasscode = false;
            // True only under feature 36, with a target other than 2 and an inactive terminal.
            if (License.getInstance().isFeatureEnabled(36) &&
                    targetMode != 2) {
                shouldDropPasscode = !seReader.isActivated();
            }

            boolean proceed = (hdr.hasFlag3x80() &&
                    policy.isByte2Bit5Set()) ? true : false;

            // Targets 0 and 1 also count as downgrades when the header demands a passcode or the
            // terminal is inactive. Example: no mode yet, header flag 0x40, target 1 gives true.
            if (isDowngradeRequested ||
                    (targetMode == 0 || targetMode == 1) &&
                            (proceed ||
                                    hdr.hasFlag3x40() ||
                                    shouldDropPasscode)) {

                isDowngradeRequested = true;
            }

            // When the connection can update, a downgrade only changes the mode in memory and
            // enables contactless for 0 or 1. It returns before header writes, PPSE changes and
            // notifyMode.
            if (isDowngradeRequested && commandQueue.canUpdate()) {
                if (targetMode == 0 || targetMode == 1) {
                    seReader.enableContactless();
                }

                currentMode = targetMode;
                if (callback != null) {
                    callback.onEvent(currentMode);
                }
                return;
            } else {
                // Instruction 10 is used on reset, 9 for target 1, otherwise 2. A null passcode
                // aborts like canProceed does, keeping the mode and skipping the callback. Without
                // passcode support, the fetch is skipped.
                if (isDowngradeRequested && config.isPasscodeSupported()) {
                    byte option = 0;
                    int instruction = 2;
                    if (isResetNeeded) {
                        instruction = 10;
                    } else if (targetMode == 1) {
                        instruction = 9;
                    }

                    if (commandQueue.needsReset() && policy.hasExtendedFlags()) {
                        option = (byte) 0x40;
                    }

                    passcode = commandQueue.fetchResponse(seReader, option, instruction);
                    if (passcode == null) {
                        data = seReader.readBlock(40784);
                        hdr = CommandHeader.wrap(data);
                        if (hdr != null) {
                            commandQueue.sendAsync(hdr, false, null);
                            commandQueue.cancelCommand(hdr);
                        }
                        return;
                    }
                }


                boolean extended;
                if (!config.isPasscodeSupported() &&
                        policy.isByte2Bit5Set()) {
                    extended = false;
                } else {
                    extended = true;
                }

                // Extended is set only for target 2 when allowed. Chained is set only for target 2
                // with passcode support and policy byte 2 bit 6 clear. Both are cleared for
                // targets 0 and 1, and the header is always written.
                boolean chained = false;
                if (policy.isByte2Bit6Set()) {
                    hdr.setExtended(targetMode == 2 && extended);
                } else {
                    hdr.setExtended(targetMode == 2 && extended);
                    if (targetMode == 2 && config.isPasscodeSupported()) {
                        chained = true;
                    }
                }

                hdr.setChained(chained);
                seReader.writeBlock(40784, hdr.getBytes());
                // Under feature 36, target 2 deactivates the terminal. Other targets reactivate it
                // only when it was inactive and a passcode was fetched. Under feature 33, the
                // applet is enabled for any target.
                if (License.getInstance().isFeatureEnabled(36)) {
                    if (targetMode == 2) {
                        try {
                            seReader.activateTerminal(0, (Passcode) null);
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                    } else if (shouldDropPasscode && passcode != null) {
                        try {
                            seReader.activateTerminal(1, passcode);
                        } catch (CodedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (License.getInstance().isFeatureEnabled(33)) {
                    if (!CrsManager.getInstance().isEnabled(seReader.getAid())) {
                        CrsManager.getInstance().setEnabled(seReader.getAid(), true);
                    }
                }

                commandQueue.notifyMode(targetMode);
            }

            // Targets other than 0 and 1 lose contactless and the PPSE applet. Targets 0 and 1
            // become the primary PPSE entry and get contactless.
            if (targetMode != 0 && 1 != targetMode) {
                seReader.disableContactless();
                if (FeatureFlags.isPpseEnabled()) {
                    Ppse.getInstance().deleteApplet();
                }
            } else {
                if (FeatureFlags.isPpseEnabled()) {
                    Ppse.getInstance().registerPrimary(seReader.getAid());
                }
                seReader.enableContactless();
            }

            currentMode = targetMode;
            if (callback != null) {
                callback.onEvent(currentMode);
            }

        }
    }

    /**
     * Returns true if the card supports SE callbacks and wake on payment
     * and the configuration allows it; required for mode 0.
     *
     * @return <i>true</i> if mode 0 is supported
     */
    @Override
	public boolean isSelected() {
        return seReader.isSeCallbackSupported() && seReader.isWakeOnPaymentSupported() && policy.isBit4Set();
    }

    /**
     * Sends queued passcodes to the card until one is accepted or the queue is empty.
     *
     * @param flags passed to the secure element when filling the queue
     * @return <i>true</i> if a passcode was accepted
     */
    public boolean sendQueuedCommands(int flags) {
        // The secure element first fills the connection's queue. Returns false when the queue runs
        // empty, so the last passcode's failure decides nothing.
        boolean complete = false;
        SecureElement se = commandQueue.getSecureElement();

        se.fill(commandQueue, flags);

        // Ends on the first accepted passcode or on an empty queue. It also ends on an error code
        // of zero or below, after storing the event resolved from the current header.
        for (; ; ) {
            Passcode item = (Passcode) commandQueue.poll();
            if (item == null) {
                return false;
            }

            try {
                seReader.activateTerminal(1, item);
                complete = true;
                break;
            } catch (CodedException e) {
                int offset = e.getCode();
                if (offset > 0) {
                    se.skip(commandQueue, offset);
                } else {
                    int command = 40784;
                    byte[] data = seReader.readBlock(command);
                    CommandHeader hdr = CommandHeader.wrap(data);
                    se.store(commandQueue.resolveEvent(hdr));
                    break;
                }
            }
        }

        return complete;
    }

    /**
     * Returns true if the card supports SE callbacks and the configuration
     * allows mode 1.
     *
     * @return <i>true</i> if mode 1 is supported
     *
     * @see #setMode(int)
     */
    @Override
	public boolean isLocked() {
        // Needs SE callbacks, plus either policy byte 2 bit 4, or policy bit 4 without
        // wake-on-payment. Mode 1 therefore covers cards that fail isSelected only for lacking
        // wake-on-payment.
        return seReader.isSeCallbackSupported() && policy.isByte2Bit4Set() ||
                seReader.isSeCallbackSupported() && !seReader.isWakeOnPaymentSupported() &&
                        policy.isBit4Set();
    }

    /**
     * Mode 2 is always supported.
     *
     * @return <i>true</i>
     */
    @Override
	public boolean isReadOnly() {
        return true;
    }

    /**
     * Deregisters the SE listener and ends the session.
     */
    public void dispose() {
        // Deregisters the SE listener even when the constructor did not register one.
        seReader.deregisterListener();
        endSession();
    }

    /**
     * Cancels the timeout and restores the card state left by mode 1.
     */
    public void endSession() {
        // The pending timeout is cancelled first, under lock, so it cannot finalize the card while
        // this method restores it.
        synchronized (lock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }

        // Mode 1 cleanup steps each swallow their exceptions, so a failing step does not stop the
        // later ones.
        final boolean cashMode = currentMode == 1;
        if (cashMode) {
            if (FeatureFlags.isPpseEnabled()) {
                try {
                    Ppse.getInstance().deleteApplet();
                } catch (Exception e) {
                }
            }

            if (License.getInstance().isFeatureEnabled(36)) {
                try {
                    if (seReader.isActivated()) {
                        seReader.activateTerminal(0, (Passcode) null);
                    }
                } catch (Exception ex) {
                }
            } else if (License.getInstance().isFeatureEnabled(33)) {
                try {
                    final String appletId = seReader.getAid();
                    if (CrsManager.getInstance().isEnabled(appletId)) {
                        CrsManager.getInstance().setEnabled(appletId, false);
                    }
                } catch (Exception ex) {
                }
            }
        }

        // allowReset is false only when passcodes are unsupported and policy byte 2 bit 5 is set.
        // In mode 1 the header then gets the extended flag if flag 0x80 is clear. Connection
        // errors are dropped and the reader is always closed.
        boolean allowReset = true;
        try {
            seReader.clearLock();

            if (config.isPasscodeSupported()) {
                allowReset = true;
            } else if (policy.isByte2Bit5Set()) {
                allowReset = false;
            }

            if (cashMode) {
                byte[] data = seReader.readBlock(40784);
                CommandHeader hdr = CommandHeader.wrap(data);
                if (!hdr.hasFlag3x80() && allowReset) {
                    hdr.setExtended(true);
                    data = hdr.getBytes();
                    seReader.writeBlock(40784, data);
                }
            }

        } catch (SeConnectionException e) {
        } finally {
            seReader.close();
        }
    }

    /**
     * Runs the pending timeout on the calling thread. Its run still finds itself current, so it
     * finalizes the card but skips the kind 3 record because cancelled is set. The nested
     * synchronized on lock is allowed because Java monitors are reentrant.
     */
    public void abortPending() {
        synchronized (lock) {
            cancelled = true;
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask.run();
            }
        }
    }

    @Override
	public void start() {
        try {
            // Cleared on every run, so a cancellation from an earlier request does not suppress
            // this one's results.
            cancelled = false;
            switch (pendingAction) {
                case PENDING_CONNECT: {
                    // A failed connect reports nothing here and arms no timeout.
                    if (canProceed()) {
                        callback.onDelay(timeoutMillis);

                        timeoutTask = new PaymentTimeoutTask();
                        timer.schedule(timeoutTask, timeoutMillis);
                    }
                    break;
                }
                case PENDING_CALLBACK: {
                    int command = 40784;
                    byte[] data = seReader.readBlock(command);
                    CommandHeader hdr = CommandHeader.wrap(data);

                    failed = false;
                    if (policy.hasExtendedFlags() && purseListener != null) {
                        // Transaction 227 runs when app bit 6, header bit 10, standard mode and
                        // auto unlock all hold. Otherwise transaction 226, with details and the
                        // stored currency, runs only when one of the listed conditions holds. The
                        // currency test is by reference, so a null stored currency matches only a
                        // null default.
                        boolean trueProfs = config.getAppInfo().isBit6Set() &&
                                hdr.hasBit10() && policy.isStandardMode() &&
                                policy.isAutoUnlock();
                        if (trueProfs) {
                            activeProcessor = new CardTransaction(commandQueue,
                                    seReader, config);
                            activeProcessor.start((byte) 227, this, false, 0, null);
                            activeProcessor = null;
                        } else {
                            Currency target = currency;
                            IuroData iuro = config.getAppInfo();
                            Currency defaultCcy = config.getCurrency();
                            boolean needDetails;
                            if (iuro.isBit5Set() && hdr.hasSecondByteExtension()) {
                                needDetails = true;
                            } else if (iuro.isBit1Set() &&
                                    hdr.hasChannelBit() &&
                                    !hdr.hasFlag3x40() &&
                                    (currentMode == 0 || currentMode == 1)) {
                                needDetails = true;
                            } else if (hdr.hasFlag1x10() && target == defaultCcy) {
                                needDetails = true;
                            } else if (hdr.hasBit10()) {
                                needDetails = true;
                            } else {
                                needDetails = false;
                            }

                            if (needDetails) {
                                activeProcessor =
                                        new CardTransaction(commandQueue, seReader, config);
                                activeProcessor.start((byte) 226, this, true,
                                        0, currency);
                                activeProcessor = null;
                            }
                        }
                    }
                    // Forwarding through onStateChanged and the other listener methods works only
                    // during the transactions above.
                    purseListener = null;

                    int event;
                    boolean errProfs = false;
                    hdr = null;
                    try {
                        // Event 1 triggers a card verification, and on success the event is
                        // resolved again from a fresh header. errProfs is true only when
                        // onProfileUpdated ran during this call and header bit 10 is set.
                        data = seReader.readBlock(40784);
                        hdr = CommandHeader.wrap(data);
                        event = commandQueue.resolveEvent(hdr);
                        if (event == 1) {

                            boolean success = commandQueue.verifyCard(seReader, (byte) 0, 3);

                            if (success) {

                                data = seReader.readBlock(40784);
                                hdr = CommandHeader.wrap(data);
                                event = commandQueue.resolveEvent(hdr);
                            }
                        }

                        errProfs = failed ? hdr.hasBit10() : false;
                    } finally {
                        seReader.clearLock();
                        if (hdr != null) {
                            commandQueue.sendAsync(hdr, false, null);
                        }
                    }

                    commandQueue.cancelCommand(hdr);

                    // A terminate during the transactions suppresses the event report.
                    if (!cancelled) {
                        callback.onEventFlag(event, errProfs);
                    }

                    break;
                }
                case PENDING_CHANGE_MODE: {
                    changeState(paymentMode);
                    break;
                }
                case PENDING_LIST_APPLETS: {
                    // Under DPA a passcode is needed first. A null passcode returns without
                    // calling onApplets, though the finally blocks still close the reader.
                    final Vector<TransactionRecord> r = new Vector<TransactionRecord>();
                    try {
                        if (VmpaHandler.isDpaEnabled()) {
                            Passcode rsp = commandQueue.fetchResponse(seReader, (byte) 0, 13);
                            if (rsp == null) {
                                return;
                            }

                            seReader.clearLock();
                        }

                        int retryCount = config.getRetryCount();
                        // Reads records 1 to retryCount and stops at the first unparsable record
                        // or connection error, which is reported. It keeps kinds 0 and 2, which
                        // TransactionRecord gives when tag 0x9F27 is absent or its top two bits
                        // are not both set.
                        for (int i = 0; i < retryCount; i++) {
                            try {
                                byte[] data = seReader.readRecord(i + 1);
                                final TransactionRecord rec = TransactionRecord.fromBytes(config.getDataBlock(), data);
                                if (rec == null) {
                                    break;
                                }

                                final int kind = rec.getKind();
                                if (0 == kind ||
                                        2 == kind) {
                                    r.addElement(rec);
                                }
                            } catch (SeConnectionException e) {
                                commandQueue.report(e);
                                break;
                            }
                        }
                    } finally {
                        seReader.close();
                    }
                    callback.onApplets(r.elements());
                    break;
                }
                case PENDING_TAP: {
                    try {
                        // Cancelled first, under lock, so the timeout cannot finalize the card
                        // during the tap.
                        synchronized (lock) {
                            if (timeoutTask != null) {
                                timeoutTask.cancel();
                                timeoutTask = null;
                            }
                        }

                        int command = 40784;
                        byte[] data = seReader.readBlock(command);
                        CommandHeader hdr = CommandHeader.wrap(data);
                        // Falls back to the connection's state when the header has no security
                        // level. A found level is cleared in the header and written back before
                        // the record is read.
                        int flag = hdr.getSecurityLevel();
                        int lastCommandFlags = commandQueue.getState();
                        if (flag == NONE &&
                                lastCommandFlags != NONE) {
                            flag = lastCommandFlags;
                        }

                        TransactionRecord tokens;
                        if (flag != NONE) {
                            hdr.clearSecurityLevel();
                            seReader.writeBlock(command, hdr.getBytes());
                            if (pendingData == null) {
                                pendingData = seReader.readFirstRecord();
                            }

                            tokens = TransactionRecord.fromBytes(config.getDataBlock(), pendingData);
                            pendingData = null;
                            // A record that cannot be parsed, for example without a configured
                            // data block, becomes a placeholder of kind NONE.
                            if (tokens == null) {
                                tokens = new TransactionRecord(NONE);
                            }
                        } else {
                            tokens = new TransactionRecord(NONE);
                        }

                        // Level 2 drops to 0 when the counter exceeds the limit and the status is
                        // 3. Example: counter 12, limit 10, status 3 gives flag 0.
                        if (flag == 2 &&
                                tokens.getCounter() > commandQueue.getLimit() &&
                                tokens.getAuthStatus() == 3) {
                            flag = 0;
                        }

                        // Level 1 reports a kind 1 record, then sends the proceed command, 0xD0
                        // with extended flags or 0x90 otherwise. If it is accepted, the timeout is
                        // re-armed so a second tap or the timer finishes. If refused, the card is
                        // finalized now.
                        if (flag == 1) {
                            tokens.setKind(flag);
                            callback.onRecord(tokens);
                            int proceed = policy.hasExtendedFlags() ? 0xD0 : 0x90;
                            if (commandQueue.transmit(seReader, (byte) proceed, 0, true)) {
                                seReader.close();
                                callback.onDelay(timeoutMillis);
                                timeoutTask = new PaymentTimeoutTask();
                                timer.schedule(timeoutTask, timeoutMillis);
                            } else {
                                finalizeSession();
                            }
                        } else {
                            // A missing level with the manual default becomes 2. The currency is
                            // kept only for level 0, and the lock is cleared for every level but
                            // 0. The card is finalized before the record is reported.
                            if (flag == NONE &&
                                    hdr.isManualDefault()) {
                                flag = 2;
                            }

                            if (flag != 0 || tokens == null) {
                                currency = null;
                            } else {
                                currency = tokens.getCurrency();
                            }

                            tokens.setKind(flag);
                            if (flag != 0) {
                                seReader.clearLock();
                            }

                            finalizeSession();
                            callback.onRecord(tokens);
                        }
                    } catch (SeConnectionException e) {
                        commandQueue.report(e);
                    }
                    // The secondary PPSE entry is cleared in mode 2 even after a connection error.
                    if (currentMode == 2 && FeatureFlags.isPpseEnabled()) {
                        Ppse.getInstance().clearSecondary();
                    }
                    break;
                }
            }
        } catch (Exception ce) {
            // Any other failure goes to the connection, and the reader is closed in every case.
            commandQueue.report(ce);
        } finally {
            seReader.close();
        }
    }

    @Override
	public void terminate() {
        // Does not touch the timer, so a pending timeout still finalizes the card but reports no
        // kind 3 record.
        cancelled = true;
        if (activeProcessor != null) {
            activeProcessor.abort();
        }
    }

    /**
     * One-shot task run on the timer thread, or directly by abortPending, always under the owner's
     * lock.
     */
    final class PaymentTimeoutTask extends TimerTask {
        private PaymentSession owner;

        private PaymentTimeoutTask() {
            owner = PaymentSession.this;
        }

        @Override
		public final void run() {
            synchronized (owner.lock) {
                // A task cancelled or replaced after the timer took it does nothing.
                if (owner.timeoutTask != this) {
                    return;
                }
                // Cancelling and nulling the field disarms this task against a second direct run
                // from abortPending.
                cancel();

                owner.timeoutTask = null;

                // Connection errors while restoring are ignored, so the lock notify and the report
                // below still happen.
                try {
                    owner.seReader.clearLock();
                    owner.finalizeSession();
                } catch (SeConnectionException ce) {
                } finally {
                    owner.seReader.close();
                }
                if (owner.currentMode == 2 && FeatureFlags.isPpseEnabled()) {
                    try {
                        Ppse.getInstance().clearSecondary();
                    } catch (Exception e) {
                    }
                }

                owner.lock.notify();

                // cancelled is reset afterwards, so the next timeout reports normally unless
                // cancelled again.
                if (!owner.cancelled) {
                    final TransactionRecord r = new TransactionRecord(3);
                    owner.callback.onRecord(r);
                }
                owner.cancelled = false;
            }
        }
    }

}

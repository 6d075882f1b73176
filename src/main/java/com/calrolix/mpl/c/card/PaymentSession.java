/*
 * Runs a card payment for a CardReader controller: public requests only store an action code in
 * pendingAction and submit this object, and start() later dispatches on it. Action 1 checks
 * preconditions and arms a timeout, 2 collects logged transactions, 3 reads the outcome through
 * handleCardResponse, and 4 rewrites the privilege bits for two levels. TimeoutTask runs on the
 * Timer's own thread, so timeoutTask and cancelled are shared under lock. A request submitted
 * before start handles an earlier one replaces that earlier code.
 */
package com.calrolix.mpl.c.card;

import com.calrolix.core.SessionException;
import com.calrolix.core.reader.ext.ExtendedReaderListener;
import com.calrolix.core.reader.ext.ExtendedSettings;
import com.calrolix.mpl.common.FeatureFlags;
import com.calrolix.mpl.mchip.AppletInfo;
import com.calrolix.mpl.mchip.CardReader;
import com.calrolix.mpl.mchip.LifeCycleFlags;
import com.calrolix.mpl.mchip.MutablePrivilegeByte;
import com.calrolix.mpl.c.appinfo.ApduSession;
import com.calrolix.mpl.ppse.Ppse;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.async.AsyncRequestTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PaymentSession
        implements ExtendedSettings, SeListener, AsyncRequestTask
{
    /**
     * -1 means nothing has been requested; start has no case for it and only closes the card.
     */
    private int pendingAction = -1;
    /**
     * Shared with the timer thread, where TimeoutTask takes it through owner.
     */
    Object lock = new Object();
    private Timer timer = new Timer();
    private TimeoutTask timeoutTask = null;
    private boolean cancelled = false;
    private long timeoutMillis = 30000;
    private long overrideTimeout = 0;
    /**
     * Set when action 3 could not authenticate after flag A; the next checkPreconditions then
     * authenticates with mode 3 first.
     */
    private boolean restartRequired = false;
    private int currentLevel = 0;
    private int currentTier = 0;
    private int requestedLevel = 0;
    private int requestedLevelTwo = 0;
    public boolean active = true;

    private CardReader controller;
    ExtendedReaderListener callback;
    ApduSession card;

    public PaymentSession(ExtendedReaderListener callback, CardReader controller, ApduSession card)
    {
        this.callback = callback;
        this.controller = controller;
        this.card = card;

        card.registerListener(this);
    }

    private boolean checkPreconditions()
    {
        boolean result = false;
        try {
            final CardIdentity ci = card.getStatus();
            if (restartRequired || ci.hasCapabilityD() || ci.hasCapabilityC()) {
                if (!controller.authenticate(card, (byte)0x00, 0x03)) {
                    return result;
                } else {
                    restartRequired = false;
                }
            } else if (ci.hasCapabilityM() && (ci.hasCapabilityL() || ci.hasCapabilityK())) {
                if (!controller.authenticate(card, (byte)0x00, 0x00)) {
                    return result;
                }
            } else {
                if (ci.hasCapabilityJ() && (ci.hasCapabilityI() || ci.hasCapabilityH())) {
                    card.setMaxRetries(0);
                }
            }
            result = true;
        } catch (SeConnectionException se) {
            controller.handleError(se);
        }

        return result;
    }
    
    /**
     * Merges the card's transaction details into its last record, maps the kind to a result code
     * and reports the record. For kinds 0x01 and 0x11 with a code and a successful follow-up it
     * returns early without closeSession, leaving a fresh timeout armed. Other paths set the
     * status to result and call closeSession.
     */
    private int handleCardResponse()
            throws SeConnectionException
    {
        int result = -1;
        final CardIdentity ci = card.getStatus();
        TransactionRecord record = null;
        try {
            record = card.getInfo();
        } catch (SeConnectionException se) {
            // Only status word 0x6A83 is tolerated: record stays null and is built from the
            // details below, while any other error reaches the caller.
            if (se.getStatusWord() != 0x6A83) {
                throw se;
            }
        }
        final TransactionData td = ci.getDetails();
        if (record == null) {
            record = new TransactionRecord(td);
        } else {
            record.updateFrom(td);
        }
        switch (td.getKind()) {
            case 0x01:
            case 0x11: {
                    // Later checks win: with data[10] = 0x02 and data[9] = 0x02, the declined
                    // check sets 1 and the counter check replaces it with 5.
                    int code = -1;
                    if (td.isDeclined()) {
                        code = 1;
                    }
                    if (td.isFlagA()) {
                        code = 1;
                    }
                    if (td.isCounterSpecial()) {
                        code = 5;
                    }
                    if (code != -1) {
                        record.setStatus(code);
                        if (callback != null) {
                            callback.onTransactionRecord(record);
                        }
                        boolean success = true;
                        int delay = controller.getCardInfo().getCounter() * 1000;
                        if (code == 1) {
                            if (!controller.authenticateAndWait(card, (byte) 0x00, 0x00, true)) {
                                success = false;
                            }
                        } else {
                            if (code == 5) {
                                Boolean ok = (Boolean) controller.getConfirmation();
                                if ((ok != null) && (ok == Boolean.TRUE)) {
                                    card.setMaxRetries(0);
                                    // Once confirmed, the delay uses the PIN tries left instead of
                                    // the counter; 3 tries give 3000 ms.
                                    delay = controller.getCardInfo().getPinTriesLeft() * 1000;
                                } else {
                                    success = false;
                                }
                            } else {
                                success = false;
                            }
                        }
                        // When this timeout fires, TimeoutTask closes the session and reports
                        // status 3. A failed follow-up leaves result at -1, and the record is
                        // reported again below with that status.
                        if (success) {
                            card.close();
                            // restart timeout
                            callback.onTimeoutStarted(delay);
                            timeoutTask = new TimeoutTask();
                            timer.schedule(timeoutTask, delay); 

                            return code;
                        }
                    } else {
                        result = code;
                    }
                }
                break;
            case 0x02:
                result = 2;
                break;
            case 0x13:
                result = 0;
                break;
            case 0x03:
                // Category 0 maps to 2, categories 1 and 2 map to 0, and 3 leaves result at -1.
                if (record != null) {
                    switch (record.getCardStatus().getCategory()) {
                        case 0:
                            result = 2;
                            break;
                        case 1:
                            result = 0;
                            break;
                        case 2:
                            result = 0;
                            break;
                    }
                }
                // With flag A set, lock bit 0 allows an immediate re-authentication with two
                // retries. If that fails or the bit is clear, restartRequired makes the next
                // startPayment authenticate first.
                if (td.isFlagA()) {
                    if (controller.getCardInfo().getLock().isBit0()) {
                        card.setMaxRetries(2); 
                        if (!controller.authenticate(card, (byte)0x00, 0x03)) {
                            restartRequired = true;
                        }
                    } else {
                        restartRequired = true;
                    }
                }
                break;
        }
        // Reached by kinds 0x02, 0x13, 0x03 and unknown kinds, and by 0x01 or 0x11 without a code,
        // where result stays -1.
        record.setStatus(result);
        callback.onTransactionRecord(record);
        closeSession();

        return result;
    }

    @Override
    public void startPayment()
            throws SessionException
    {
        // Timeout order: setDelay's value, else max PIN tries counted as seconds, else 30 s; 20
        // max tries give 20000 ms.
        if (overrideTimeout != 0) {
            timeoutMillis = overrideTimeout;
        } else {
            if (controller.getCardInfo().getMaxPinTries() != 0) {
                timeoutMillis = controller.getCardInfo().getMaxPinTries() * 1000;
            } else {
                timeoutMillis = 30000;
            }
        }
        pendingAction = 1;
        controller.submit(this);
    }

    @Override
    public void setRange(int range1, int range2)
            throws IllegalArgumentException, SessionException
    {
        // Levels below the personalised minimum from getValue and getCount are rejected. Values
        // above 2 pass, and action 4 then clears both bits as it does for 0.
        if ((range1 < getValue()) || (range2 < getCount()))
            throw new IllegalArgumentException("Level below minimum allowed be personalisation");
        requestedLevel = range1;
        requestedLevelTwo = range2;
        pendingAction = 4;
        controller.submit(this);
    }

    @Override
    public void setDelay(long millis)
    {
        overrideTimeout = millis;
    }

    public void setCallback(ExtendedReaderListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void pause()
            throws SessionException
    {
        pendingAction = 3;
        controller.submit(this);
    }

    @Override
    public void resume()
            throws SessionException
    {
        pendingAction = 2;
        controller.submit(this);
    }

    @Override
    public void contactlessReaderDetected(byte[] tlvData)
    {
        // Schedules the same action as pause. A SessionException from submit is discarded, so that
        // reader event is dropped.
        synchronized (lock) {
            try {
                pendingAction = 3;
                controller.submit(this);
            } catch (SessionException se) {
            }
        }
    }

    @Override
    public void halt()
    	throws IllegalStateException
    {
    	// Supplies the confirmation that handleCardResponse reads for code 5.
    	controller.setConfirmation(Boolean.TRUE);
    }

    @Override
    public int getMinimum()
    {
        return currentLevel;
    }

    @Override
    public int getMaximum()
    {
        return currentTier;
    }

    @Override
    public int getValue()
    {
        final LifeCycleFlags keySet = controller.getCardInfo().getKeyset();
        // Bit10 takes precedence, so bit10 and bit7 both set give 2; these are the bit names
        // action 4 sets on the lock for levels 2 and 1.
        return keySet.isBit10() ? 2 : (keySet.isBit7() ? 1 : 0);
    }

    @Override
    public int getCount()
    {
        final LifeCycleFlags keySet = controller.getCardInfo().getKeyset();
        return keySet.isBit08() ? 2 : (keySet.isBit40() ? 1 : 0);
    }

    /**
     * Deregisters from card events, cancels the pending timeout, then stops the timer; a later
     * schedule call on it throws IllegalStateException. The PPSE applet is removed only when PPSE
     * is managed and the card lacks wake-on-payment.
     */
    public void shutdown()
    {
        card.deregisterListener();
        cancelTimeout();
        timer.cancel();
        boolean wakeOnPaymentSupported = card.isWakeOnPaymentSupported();
        if (FeatureFlags.isPpseManaged() && !wakeOnPaymentSupported) {
            Ppse.getInstance().deleteApplet();
        }
    }
    
    /**
     * Clearing timeoutTask under lock makes a task already taken by the timer return without
     * acting, since run checks that it is still current.
     */
    public void cancelTimeout()
    {
        synchronized (lock) {
            this.cancelled = true;
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }

    /**
     * Clears timeoutTask without taking lock; TimeoutTask calls it while already holding lock.
     */
    final void closeSession()
    {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        card.setMaxRetries(3);
        card.setMaxRetries(4);
    }

    public void readCardLevels()
    {
        if (FeatureFlags.isPpseManaged()) {
            Ppse ppse = Ppse.getInstance();
            ppse.registerPrimary(card.getAid());
        }
        final CardIdentity ci = card.getStatus();
        if (ci.hasCapabilityK()) {
            currentLevel = 2;
        } else if (ci.hasCapabilityH()) {
            currentLevel = 1;
        } else {
            currentLevel = 0;
        }
        if (ci.hasCapabilityL()) {
            currentTier = 2;
        } else if (ci.hasCapabilityI()) {
            currentTier = 1;
        } else {
            currentTier = 0;
        }
    }

    /**
     * Runs the action stored in pendingAction. Any exception goes to handleError, and the finally
     * block closes the card after every action, even ones that closed it already.
     */
    @Override
    public void start()
    {
        try {
            switch (pendingAction) {
                case 1:
                    // The card is closed even if closeSession throws, and the return still passes
                    // through the outer finally.
                    if (!checkPreconditions()) {
                        try {
                            closeSession();
                        } finally {
                            card.close();
                        }
                        return;
                    }
                    callback.onTimeoutStarted(timeoutMillis);
                    // set up timeout
                    timeoutTask = new TimeoutTask();
                    timer.schedule(timeoutTask, timeoutMillis);
                    break;
                case 2: // collect recorded transactions
                    final Vector collect = new Vector();
                    try {
                        // Reads records 1 to maxLen and stops at the first error. 0x6A83 ends the
                        // log silently, other errors are reported, and the records read so far are
                        // still delivered.
                        int maxLen = controller.getCardInfo().getMaxLength();
                        for (int n = 0; n < maxLen; ++n) {
                            try {
                                final TransactionRecord transactionRecord = card.getInfoFor(n + 1);
                                final CardFlags cardFlags = transactionRecord.getCardStatus();
                                // Keeps status 0 records (top two flag bits 0x40 or 0x80) and
                                // status 2 records (top bits 00) whose card flags report not
                                // ready; 0xC0 gives -1 and is dropped.
                                if ((transactionRecord.getType() == 0) ||
                                    ((transactionRecord.getType() == TransactionData.KIND_TWO) && cardFlags.isNotReady())) {
                                    collect.addElement(transactionRecord);
                                }
                            } catch (final SeConnectionException se) {
                                if (se.getStatusWord() != 0x6A83) {
                                    controller.handleError(se);
                                }
                                break;
                            }
                        }
                    } finally {
                        card.close();
                    }
                    callback.onTransactionLog(collect.elements());
                    break;
                case 3:
                    try {
                        // Under lock, as the timeout task on the timer thread clears it too.
                        synchronized (lock) {
                            if (timeoutTask != null) {
                                timeoutTask.cancel();
                                timeoutTask = null;
                            }
                        }
                        handleCardResponse();
                    } catch (SeConnectionException se) {
                        controller.handleError(se);
                    }
                    break;
                case 4: // change level
                    // The lock bits are edited before authenticating with mode 0x0C. Only on
                    // success are they written to the card and AppletInfo, the levels updated and
                    // the change reported. Level 1 sets bit7, level 2 sets bit10, and anything
                    // else clears both.
                    final AppletInfo ai = controller.getCardInfo();
                    final MutablePrivilegeByte privilege = ai.getLock();
                    switch (requestedLevel) {
                        case 1:
                            privilege.setBit7(true); 
                            privilege.setBit10(false); 
                            break;
                        case 2:
                            privilege.setBit7(false); 
                            privilege.setBit10(true); 
                            break;
                        default:
                            privilege.setBit7(false); 
                            privilege.setBit10(false); 
                            break;
                    }
                    switch (requestedLevelTwo) {
                        case 1:
                            privilege.setBit40(true); 
                            privilege.setBit08(false); 
                            break;
                        case 2:
                            privilege.setBit40(false); 
                            privilege.setBit08(true); 
                            break;
                        default:
                            privilege.setBit40(false); 
                            privilege.setBit08(false); 
                            break;
                    }
                    card.getProcessingOptions();
                    if (controller.authenticate(card, (byte)0x00, 0x0C)) {
                        card.setLock(privilege);
                        ai.setLock(privilege);
                        card.setMaxRetries(3);
                        currentLevel = requestedLevel;
                        currentTier = requestedLevelTwo;
                        callback.onLevelsChanged(currentLevel, currentTier);
                    }
                    
                    break;
            }
        } catch (Exception se) {
            controller.handleError(se);
        } finally {
            card.close();
        }
    }

    @Override
    public void terminate()
    {
        // Works like cancelTimeout but leaves cancelled unchanged.
        synchronized (lock) {
            if (timeoutTask != null) {
                timeoutTask.cancel();
            }
            timeoutTask = null;
        }
    }

    /**
     * One-shot task whose owner is the enclosing session. run holds owner.lock throughout,
     * including closeSession and the callback, so lock users on other threads wait until it ends.
     */
    final class TimeoutTask extends TimerTask
    {
        private PaymentSession owner = PaymentSession.this;

        private TimeoutTask()
        {
        }
        
        @Override
        public final void run()
        {
            synchronized (owner.lock) {
                // A task cancelled or replaced after the timer took it does nothing.
                if (owner.timeoutTask != this) {
                    return;
                }
                cancel();
                owner.timeoutTask = null;
                owner.cancelled = false;
                try {
                    closeSession();
                } finally {
                    owner.card.close();
                }
                if (!owner.cancelled) {
                    // Status 3 marks the status-only record sent when the timeout expires.
                    owner.callback.onTransactionRecord(new TransactionRecord(3));
                }
            }
        }
    }
}

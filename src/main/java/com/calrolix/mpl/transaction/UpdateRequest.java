/*
 * Turns purse requests into card transactions. Each request method records a request type,
 * listener, initiator and amount, checks that the card's VmaConfig allows that request, and
 * registers this object with the PalConnection. start then runs a CardTransaction built from those
 * recorded fields, and terminate aborts it while it runs. Because the request methods and start
 * share these fields, a second request made before start replaces the first. The query methods
 * read the same VmaConfig checks that gate the requests.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.core.card.PurseController;
import com.calrolix.core.card.PurseListener;
import com.calrolix.mpl.pal.PalConnection;
import com.calrolix.mpl.pal.PalInstanceData;
import com.calrolix.mpl.pal.VmaConfig;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.utilities.async.AsyncRequestTask;

public class UpdateRequest implements PurseController, AsyncRequestTask {

    private PalConnection dispatcher;
    private CardSession dataStore;
    private byte requestType;
    private boolean consumerInitiated;
    private PalInstanceData card;
    /**
     * Declared volatile so that a listener written by a request call is visible to whichever
     * thread runs start.
     */
    private volatile PurseListener listener;
    /**
     * Non-null only while start is running, so terminate has something to abort only during that
     * window.
     */
    private CardTransaction activeRequest;
    private long amount;

    public UpdateRequest( final PalConnection dispatcher,
                          final CardSession dataStore,
                          final PalInstanceData card ) {
        this.dispatcher = dispatcher;
        this.dataStore = dataStore;
        this.card = card;
    }

    /**
     * Throws CardRuntimeException when the personalisation lacks the flag for the current request
     * type. The request methods call it after setting their fields, so a rejected request still
     * leaves those fields changed but is never registered.
     */
    private void checkRequestSupported() throws IllegalArgumentException, CardRuntimeException {
        final VmaConfig config = card.getVmaConfig();

        switch (requestType) {
        case (byte) 0xE2: {
            // Consumer or issuer initiated update
            if (consumerInitiated) {
                // A consumer-initiated update needs isByte1Bit2SetAndHasByte1, while an issuer
                // update needs hasExtendedFlags.
                if (!config.isByte1Bit2SetAndHasByte1()) {
                    throw new CardRuntimeException("Consumer initiated updates aren't supported by the personalisation");
                }
            } else if (!config.hasExtendedFlags()) {
                throw new CardRuntimeException("Issuer updates aren't supported by the personalisation");
            }

            break;
        }
        case (byte) 0xE3: {
            // Balance enquiry
            if (!config.isAutoUnlock()) {
                throw new CardRuntimeException("Balance enquires aren't supported by the personalisation");
            }

            break;
        }
        case (byte) 0xE5: {
            // Top-up for a non-negative amount, unload otherwise
            if (amount >= 0 && !config.isByte1Bit3Set()) {
                throw new CardRuntimeException("Top-ups aren't supported by the personalisation");
            } else if (amount < 0 && !config.isByte1Bit4Set()) {
                throw new CardRuntimeException("Unloads aren't supported by the personalisation");
            }

            break;
        }
        case (byte) 0xE9: {
            // Security code generation
            if (!config.hasHighFlags()) {
                throw new CardRuntimeException("Security code generation isn't supported by the personalisation");
            }

            break;
        }
        default:
            throw new IllegalArgumentException("Unknown request type");
        }
    }

    @Override
    public void addListener( final PurseListener listener )
        throws CardRuntimeException, IllegalArgumentException, SessionException {

        // A balance enquiry is always consumer initiated, with a zero amount.
        consumerInitiated = true;
        this.listener = listener;
        requestType = (byte) 0xE3;
        amount = 0;

        checkRequestSupported();

        dispatcher.register( this );
    }

    @Override
    public void setAmount( final PurseListener listener, final long amount )
        throws CardRuntimeException, IllegalArgumentException, SessionException {

        consumerInitiated = true;
        this.listener = listener;
        requestType = (byte) 0xE5;
        this.amount = amount;

        checkRequestSupported();

        dispatcher.register( this );
    }

    @Override
    public void setEnabledFor( final boolean consumer, final PurseListener listener )
        throws CardRuntimeException, IllegalArgumentException, SessionException {

        // This is the only request that lets the caller choose the initiator; the others force
        // consumerInitiated to true.
        consumerInitiated = consumer;
        this.listener = listener;
        requestType = (byte) 0xE2;
        amount = 0;

        checkRequestSupported();

        dispatcher.register( this );
    }

    @Override
    public boolean isPresent(){
        // True exactly when a consumer-initiated 0xE2 request would pass checkRequestSupported.
        return card.getVmaConfig().isByte1Bit2SetAndHasByte1();
    }

    @Override
    public boolean hasFlag(final int idx) {
        boolean ret = false;

        final VmaConfig config = card.getVmaConfig();

        // Indices 2, 3, 4 and 7 report true only when extended flags are present. Every other
        // index, and every index when extended flags are absent, reports false.
        if (config.hasExtendedFlags()) {
            switch (idx) {
            case 2:
                ret = true;
                break;
            case 3:
                ret = true;
                break;
            case 4:
                ret = true;
                break;
            case 7:
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public void deleteRecord( final PurseListener listener )
        throws CardRuntimeException, IllegalArgumentException, SessionException {

        consumerInitiated = true;
        this.listener = listener;
        // Maps to the 0xE9 security code request, which hasHighFlags gates.
        requestType = (byte) 0xE9;
        amount = 0;

        checkRequestSupported();

        dispatcher.register( this );
    }


    @Override
    public void debitAmount( final PurseListener listener, final long value )
        throws CardRuntimeException, IllegalArgumentException, SessionException {

        consumerInitiated = true;
        this.listener = listener;
        requestType = (byte) 0xE5;
        // Negating value makes this an unload under the same 0xE5 type used for top-ups. A
        // setAmount call with a negative amount reaches the same case.
        amount = -value;

        checkRequestSupported();

        dispatcher.register( this );
    }

    @Override
    public boolean isBusy(){
        final VmaConfig config = card.getVmaConfig();
        // Mirrors the 0xE3 gate, so this is true exactly when a balance enquiry would be accepted.
        return config.isAutoUnlock();
    }

    @Override
    public boolean isEmpty(){
        final VmaConfig config = card.getVmaConfig();
        // Mirrors the gate for a non-negative 0xE5 amount.
        return config.isByte1Bit3Set();
    }

    @Override
    public boolean isLocked(){
        final VmaConfig config = card.getVmaConfig();
        // Mirrors the gate for a negative 0xE5 amount.
        return config.isByte1Bit4Set();
    }

    @Override
    public boolean isValid(){
        final VmaConfig config = card.getVmaConfig();
        // Mirrors the 0xE9 gate.
        return config.hasHighFlags();
    }

    @Override
    public void start() {

        // A fresh CardTransaction is made for each run and given the fields recorded by the latest
        // request call.
        activeRequest = new CardTransaction( dispatcher, dataStore, card );

        try{
            activeRequest.start( requestType, listener, consumerInitiated, amount, null );
        }catch( final IllegalStateException ise ){
            ise.printStackTrace();
        }catch( final CardRuntimeException cre ){
            cre.printStackTrace();
        }

        activeRequest = null;
    }

    @Override
    public void terminate() {
        // The null check lets terminate be called when no transaction is running; in that case it
        // does nothing.
        if( null != activeRequest ){
            activeRequest.abort();
            activeRequest = null;
        }
    }
}

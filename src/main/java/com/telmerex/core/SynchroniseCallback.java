/*
 * Acts on the operation the server names in reply to nextOperation: an SE data exchange, a wallet
 * application sync, or NOP. If NOP was the first operation of the session, the session ends at
 * once. Otherwise NOP makes it re-poll nextOperation up to four times, with growing delays, before
 * ending the session. The SDK fields firstOperation, retryCount and registrationInProgress carry
 * this state between calls. registrationInProgress is cleared on every reply so the next poll can
 * run.
 */
package com.telmerex.core;

import android.os.Handler;
import android.util.Log;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.Operations;
import com.elrevia.params.StatusCodes;
import com.elrevia.server.exceptions.ServerParamException;
import com.telmerex.server.listeners.OperationsListener;

final class SynchroniseCallback implements OperationsListener {

    private TelmerexSdk owner;
    private boolean retry;

    SynchroniseCallback(TelmerexSdk sdk, boolean retry) {
        this.owner = sdk;
        this.retry = retry;
    }

    @Override
    public void onOperations(Operations operations) {
        // Only the first operation of a session is recorded; it is reset to null when the session
        // completes.
        if (owner.firstOperation == null) owner.firstOperation = operations;
        // synchronisationStarted fires only for polls made with retry false, such as from
        // handleGcmMessage or the unauthorised repeat below. Follow-up polls after an exchange, a
        // card sync or a NOP re-poll pass true.
        if (!retry) owner.getSyncListener().synchronisationStarted();
        switch (operations) {
            case EXCHANGE_SE_DATA:
                owner.exchangeSeData(true);
                break;
            case SYNCHRONISE:
                try {
                    owner.loadWalletApplications(true);
                } catch (ServerParamException ignored) {
                } catch (PersistentStoreException ignored) {
                    // A storage failure clears the syncing flag so nextOperation is not left
                    // blocked. A ServerParamException needs no handling here, because fetchCards
                    // clears the flag itself before rethrowing.
                    owner.cardsSyncing = false;
                }
                break;
            case NOP:
                if (!owner.firstOperation.equals(Operations.NOP)) {
                    // retryCount is raised before the switch, so counts 1 to 4 give delays of
                    // 1000, 2000, 4000 and 8000 ms. For example, the third NOP in a row waits 4000
                    // ms. The fifth NOP finds the count at 4 and completes the session.
                    if (owner.retryCount < 4) {
                        owner.retryCount++;
                        // new Handler() binds to the calling thread's Looper, so this callback
                        // must run on a thread that has one.
                        Handler handler = new Handler();
                        Runnable run = new SynchroniseRetryTask(owner);
                        // Wait longer with each further attempt
                        long retryDelay;
                        switch (owner.retryCount) {
                            case 1:
                                retryDelay = 1000;
                                break;
                            case 2:
                                retryDelay = 2000;
                                break;
                            case 3:
                                retryDelay = 4000;
                                break;
                            default:
                                retryDelay = 8000;
                        }
                        handler.postDelayed(run, retryDelay);
                    } else {
                        owner.getSyncListener().synchronisationComplete();
                        // Clearing the session cookie and both counters ends the session, so the
                        // next poll starts afresh.
                        owner.server.setSessionCookie(null);
                        owner.retryCount = 0;
                        owner.firstOperation = null;
                    }
                } else {
                    owner.getSyncListener().synchronisationComplete();
                    owner.server.setSessionCookie(null);
                    owner.retryCount = 0;
                    owner.firstOperation = null;
                }
        }
        // Cleared after dispatch. An exchange or card sync started above keeps nextOperation
        // blocked through its own flag until it finishes.
        owner.registrationInProgress = false;
    }

    @Override
    public void fail(int statusCode, String statusText) {
        owner.registrationInProgress = false;
        if (statusCode == StatusCodes.UNAUTHORISED_CODE && retry) {
            try {
                // Repeats the poll once. The new callback has retry false, so a second
                // unauthorised reply goes to synchronisationFailed.
                owner.nextOperation(false);
            } catch (ServerParamException ignored) {
            }
        } else {
            Log.d(TelmerexSdk.TAG, statusText + " (" + statusCode + ")");
            owner.getSyncListener().synchronisationFailed(statusCode, statusText);
        }
    }
}

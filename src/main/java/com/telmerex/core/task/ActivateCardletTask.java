/*
 * Switches the cardlet with a fixed AID on or off through the platform wallet, on a background
 * thread. Wallet 0 is created from the Platform singleton, and activation happens only when a CRS
 * is present, without updating the wallet. An SeConnectionException gives false, any other path
 * gives true, and the result is only logged on the main thread. The constructor registers the task
 * with the registry.
 */
package com.telmerex.core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokwallet.Wallet;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.TelmerexSdk;

public final class ActivateCardletTask extends AsyncTask{

    private boolean activate;

    public ActivateCardletTask(boolean activate, TelmerexSdk registry) {
        this.activate = activate;

        registry.setTask(this);

    }

    private Boolean activateCardlet() {
        try {

            Platform platform = Platform.getInstance();
            Wallet wallet = platform.createWallet(0);



            // With no CRS nothing changes and the task still returns true, so the log reports
            // success.
            if (wallet.isCrsPresent()) {
                String applicationId = "A00000035700FF"; //aid of applet or cardlet.
                // false is passed as the third argument of activateCardlet, so the wallet is not
                // updated.
                boolean updateWallet = false;
                wallet.activateCardlet(applicationId, activate, updateWallet);

            } else {
                Log.d("TELMEREX-SDK", "No CRS Present!");
            }


        } catch (SeConnectionException se) {
            Log.w("TELMEREX-SDK", "Issue activating cardlet", se);
            return false;
        }
        return true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return activateCardlet();
    }

    @Override
    protected void onPostExecute(Object result) {

        final Boolean isSuccess = (Boolean)result;
        super.onPostExecute(isSuccess);

        Log.d("TELMEREX-SDK", "ContactlessInterface state change successful: " + isSuccess);

    }
}

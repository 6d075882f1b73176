/*
 * Runnable that SynchroniseCallback posts after a NOP reply. It re-polls the server with
 * nextOperation(true) and ignores a server configuration error.
 */
package com.telmerex.core;

import com.elrevia.server.exceptions.ServerParamException;

final class SynchroniseRetryTask implements Runnable {

    private TelmerexSdk owner;

    public SynchroniseRetryTask(TelmerexSdk owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.nextOperation(true);
        } catch (ServerParamException ignored) {
        }
    }
}

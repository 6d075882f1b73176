package com.telmerex.server.listeners;

import com.elrevia.params.Status;

/**
 * Receives an operation's status, id and data.
 */
public interface StatusListener extends BaseListener {
	public void onStatusReceived(Status status, long operationId, byte[] data);
}

package com.telmerex.server.listeners;

import com.elrevia.params.Operations;

/**
 * Receives the next operation the server asks for.
 */
public interface OperationsListener extends BaseListener {
	public void onOperations(Operations operations);
}

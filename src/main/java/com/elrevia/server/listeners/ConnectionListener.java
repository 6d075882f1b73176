/*
 * Success callback with no arguments, on top of the shared BaseListener contract.
 */
package com.elrevia.server.listeners;

import com.telmerex.server.listeners.BaseListener;

public interface ConnectionListener extends BaseListener{
	public void success();
}

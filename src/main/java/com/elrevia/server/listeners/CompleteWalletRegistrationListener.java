/*
 * Success callback for completed wallet registration, with online flag and wallet bytes.
 */
package com.elrevia.server.listeners;

import com.telmerex.server.listeners.BaseListener;

public interface CompleteWalletRegistrationListener extends BaseListener{
	public void success(boolean online, byte[] walletDataObject);
}

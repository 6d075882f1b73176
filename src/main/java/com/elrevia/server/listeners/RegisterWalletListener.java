/*
 * Success callback that delivers an online flag, an account id and a nonce.
 */
package com.elrevia.server.listeners;

import com.telmerex.server.listeners.BaseListener;

public interface RegisterWalletListener extends BaseListener{
	public void success(boolean online, String accountId, String nonce);
}

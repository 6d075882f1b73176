package com.telmerex.server.listeners;

import com.elrevia.params.WalletApplication;

import java.util.List;

/**
 * Receives the wallet applications the server returned.
 */
public interface WalletApplicationsListener extends BaseListener {
	public void onApplicationsReceived(List<WalletApplication> applications);
}

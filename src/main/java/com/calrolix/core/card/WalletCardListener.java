/*
 * Adds one callback to ReaderListener that delivers WalletFields when the wallet fields change.
 */
package com.calrolix.core.card;

import com.calrolix.core.reader.ReaderListener;

public interface WalletCardListener extends ReaderListener {
	void onWalletFieldsChanged(WalletFields fields);
}

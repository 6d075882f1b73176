package com.calrolix.wallet;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokwallet.Wallet;
import com.calrolix.lokwallet.WalletListener;
import com.calrolix.mpl.status.CrsManager;

/**
 *	Factory for wallets over the CRS of a secure element.
 */
public class WalletFactory{

	public static Wallet create(int seType, WalletListener listener){
		return new CrsWallet(CrsManager.create(Platform.getInstance().getSeConnection(seType)));
	}

}

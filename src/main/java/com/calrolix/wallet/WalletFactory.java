package com.calrolix.wallet;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokwallet.Wallet;
import com.calrolix.lokwallet.WalletListener;
import com.calrolix.mpl.status.CrsManager;
import com.calrolix.secureelement.SeConnection;

/**
 *	Factory for wallets over the CRS of a secure element.
 */
public class WalletFactory{

	public static Wallet create(int seType, WalletListener listener){
		SeConnection connection = Platform.getInstance().getSeConnection(seType);
		CrsManager crs = CrsManager.create(connection);
		// The CRS manager is shared: bind it to this platform's connection for the SE asked for.
		if(crs.connection != connection){
			crs.clearInstance();
			crs = CrsManager.create(connection);
		}
		return new CrsWallet(crs);
	}

}

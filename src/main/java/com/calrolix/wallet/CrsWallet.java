package com.calrolix.wallet;

import com.calrolix.lokwallet.ApplicationDetails;
import com.calrolix.lokwallet.Wallet;
import com.calrolix.lokwallet.WalletListener;
import com.calrolix.lokwallet.tlv.LoyaltyExtensions;
import com.calrolix.mpl.status.CrsManager;
import com.calrolix.secureelement.SeConnectionException;

import java.util.Enumeration;

/**
 *	A wallet that switches cardlets through the CRS applet.
 */
class CrsWallet implements Wallet{

	private final CrsManager crs;

	CrsWallet(CrsManager crs){
		this.crs = crs;
	}

	/**
	 *	The CRS is present when its applet answers a select.
	 */
	@Override
	public boolean isCrsPresent(){
		try{
			crs.getAppletInfo();
			return true;
		}catch(SeConnectionException e){
			return false;
		}
	}

	/**
	 *	Sets the cardlet's availability; with read, the state is read back and compared.
	 */
	@Override
	public boolean activateCardlet(String aid, boolean emulation, boolean read){
		crs.setEnabled(aid, emulation);
		return !read || crs.isEnabled(aid) == emulation;
	}

	// The SDK calls only the two methods above: the rest of Wallet does nothing and answers null,
	// false or 0, as a wallet with no listener, discovery or counters.

	@Override
	public void setListener(WalletListener listener){}

	@Override
	public String getCopyright(){ return null; }

	@Override
	public String getVersion(){ return null; }

	@Override
	public boolean setAsDefault(ApplicationDetails application){ return false; }

	@Override
	public void requestSetAsDefault(ApplicationDetails application){}

	@Override
	public void requestCardDiscovery(){}

	@Override
	public void requestCardDiscovery(int families){}

	@Override
	public Enumeration getCardDiscovery(){ return null; }

	@Override
	public ApplicationDetails getApplicationDetails(String appId){ return null; }

	@Override
	public void requestApplicationDetails(String appId){}

	@Override
	public int getGlobalCounter(){ return 0; }

	@Override
	public void requestGlobalCounter(){}

	@Override
	public void requestActivateCardlet(String aid, boolean emulation, boolean read){}

	@Override
	public void requestEnableContactlessInterface(boolean enableOrDisable){}

	@Override
	public boolean enableContactlessInterface(boolean enableOrDisable){ return false; }

	@Override
	public void requestCardFamilies(){}

	@Override
	public Enumeration getCardFamilies(){ return null; }

	@Override
	public void close(){}

	@Override
	public boolean isPpseInExternalMode(){ return false; }

	@Override
	public LoyaltyExtensions getLoyaltyExtensions(){ return null; }

	@Override
	public Enumeration getCardDiscovery(int semantics){ return null; }

}

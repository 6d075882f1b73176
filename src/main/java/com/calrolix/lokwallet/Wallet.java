/*
 * Declares the wallet's operations, many of them in pairs: a request form that returns void and is
 * declared to throw BusyException, and a direct form that returns a result such as a boolean, int,
 * details object or Enumeration. Listener, version, card discovery, default application, global
 * counter, cardlet activation, contactless interface and loyalty extension access are all declared
 * here.
 */
package com.calrolix.lokwallet;

import com.calrolix.lokwallet.tlv.LoyaltyExtensions;

import java.util.Enumeration;

public interface Wallet {

    public void setListener(WalletListener listener);

    public String getCopyright();

    public String getVersion();

    public boolean setAsDefault(ApplicationDetails application);

    public void requestSetAsDefault(ApplicationDetails application)
        throws BusyException;

    public void requestCardDiscovery() throws BusyException;

    public void requestCardDiscovery(int families) throws BusyException;

    public Enumeration getCardDiscovery();

    public ApplicationDetails getApplicationDetails(String appId);

    public void requestApplicationDetails(String appId) throws BusyException;

    public int getGlobalCounter();

    public void requestGlobalCounter() throws BusyException;

    public boolean activateCardlet(String aid, boolean emulation, boolean read);

    public void requestActivateCardlet(String aid, boolean emulation, boolean read)
        throws BusyException;

    public void requestEnableContactlessInterface(boolean enableOrDisable)
        throws BusyException;

    public boolean enableContactlessInterface(boolean enableOrDisable);

    public boolean isCrsPresent();

    public void requestCardFamilies() throws BusyException;

    public Enumeration getCardFamilies();

    public void close();

    public boolean isPpseInExternalMode();

    public LoyaltyExtensions getLoyaltyExtensions();

	/**
	 * Overload of getCardDiscovery taking an int; the Enumeration's element type is not fixed by
	 * the interface.
	 */
	public abstract Enumeration getCardDiscovery(int semantics);

}

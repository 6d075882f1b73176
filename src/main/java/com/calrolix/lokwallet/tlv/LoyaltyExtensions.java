/*
 * Declares access to loyalty entries: adding card templates and identifiers, listing and checking
 * identifiers, activate and commit calls, an enabled flag, a count and a byte form.
 */
package com.calrolix.lokwallet.tlv;

import java.util.Enumeration;

public interface LoyaltyExtensions {

    public Enumeration getEntries();	
	
	public void addCardTemplate(CardTemplate cardTemplate) throws TlvException;
	
	public void addCardIdentifier(CardIdentifier cardIdentifier) throws TlvException;

	public Enumeration getIdentifiers();

	public boolean hasIdentifier(CardIdentifier cardIdentifier) throws TlvException;

	public void activate() throws TlvException;
	
	public void commit() throws TlvException;
	
	public boolean isEnabled();
	
	public int getCount();

	public byte[] getBytes();	
}

package com.calrolix.lokwallet;

import java.util.Enumeration;

/**
 * An implementation of the Wallet Listener interface registered with a 
 * {@link Wallet} will be fired when an asynchronous operation is performed.
 */
public interface WalletListener 
{

    /**
     * An asynchronous operation has completed successfully.
	 */
	public void operationComplete();

    /**
     * A globalCounter event has been received.  
	 */
	public void globalCounter(int value);

	/**
	 * A list of cards has been identified as event data.
	 * @param cards - a list of card discovery records.
	 */
	public void availableCards(Enumeration cards);
	
	/**
	 * A list of families has been identified as event data.
	 * @param families - a list of Integer objects.
	 */
	public void availableCardFamilies(Enumeration families);
	
	/**
     * Details of an application have been returned via an event.  
	 */
	public void applicationDetails(ApplicationDetails applicationDetails);

    /**
     * An error has occurred in Secure Element Communications.
	 * @param statusCode - the status of the error.
	 */
	public void secureElementCommunicationError(int statusCode);

}

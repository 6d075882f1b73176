package com.calrolix.lokwallet;

/**
 * Errors reported when interacting with the Secure Element.
 */
public final class SecureElementCommunicationErrors
{
	/**
	 * A critical error has occurred.
	 */
	public static final int CRITICAL = 0;
	
	/**
	 * The Secure Element reported it was not present.
	 */
	public static final int SE_NOT_PRESENT = 1;
	
	/**
	 * The SDK's applet was not found on the card.
	 */
	public static final int APPLET_NOT_PRESENT = 2;
	
	/**
	 * A error occurred while connecting to the secure element
	 */
	public static final int UNEXPECTED = 3;
	
	/**
	 * The applet or the secure element was locked by another request while
	 * issuing another command.
	 */
	public static final int APPLET_BUSY = 4;
	
	/**
	 * This call is not allowed by this applet/secure element.
	 */
	public static final int SECURITY_EXCEPTION = 5;
}

package com.calrolix.lokwallet;

/**
 * A convenience place holder for various application families known to the SDK.
 * 
 * @see com.calrolix.lokwallet.ApplicationDetails
 */
public class ApplicationFamilies
{
	/**
	 * These values match the FAMILY_ constants in ApplicationStatus and the family byte returned
	 * by getApplicationFamily.
	 */
	public static final int TRANSPORT = 1;
	public static final int PAYMENT = 2;
	public static final int IDENTIFICATION = 3;
	public static final int TELECOMMUNICATIONS = 4;
	public static final int MEDICAL = 5;
	public static final int MULTIMEDIA = 6;
	public static final int GAMING = 7;
	public static final int DATA_STORAGE = 8;
	public static final int LOYALTY = 9;
}

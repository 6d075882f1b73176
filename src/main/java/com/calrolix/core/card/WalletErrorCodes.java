/*
 * Five int error codes named after their own values; the values are not consecutive, so do not
 * treat them as a contiguous range.
 */
package com.calrolix.core.card;

public final class WalletErrorCodes {
	public static final int CODE_226 = 226;
	public static final int CODE_227 = 227;
	public static final int CODE_229 = 229;
	public static final int CODE_230 = 230;
	public static final int CODE_233 = 233;
}

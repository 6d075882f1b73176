/*
 * Holds integer result codes as compile-time constants with no behaviour; since Java inlines such
 * constants into code that reads them, changing a value requires that code to be recompiled too.
 */
package com.elrevia.params;

public class StatusCodes {
	public final static int OK = 29000;
	public final static int TECHNICAL_ERROR = 69900;
	public final static int WALLET_ALREADY_REGISTERED = 49000;

	public final static int REG_ID_NOT_FOUND = 49100;
	public final static int REG_ID_INVALID_TOKEN = 49200;
	public final static int REG_ID_UNKNOWN_STATE = 69000;
	public final static int REG_ID_UNKNOWN = 69001;
	public final static int SYNC_FAILED = 69100;
	public final static int PUSH_RETRIES_EXCEEDED = 69200;
	public final static int SMS_FAILED = 69300;
	public final static int GCM_AUTH_FAILED = 89000;
	public final static int SERVER_INVALID_RESPONSE = -1;
	public final static int UNAUTHORISED_CODE = 401;
}

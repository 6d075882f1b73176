/*
 * Maps numeric status codes to fixed English messages through one static table of code and message
 * pairs. getNoSpaceMessage looks up the message for code 403, and checkError turns a listed code
 * into an IOException carrying that message. Both scan the table linearly from index 1, so the
 * first entry, code 0, is never matched. Codes not in the table produce no message and no
 * exception.
 */
package com.bralevo.lib;

/**
 * Translates numeric error codes into readable messages.
 *
 */

public final class ErrorCodes {
	/**
	 * Entries are not sorted by code, so every lookup walks the whole array. A match returns the
	 * first entry with that code.
	 */
	private static ErrorEntry[] errors = {
		new ErrorEntry(0,"Success"),
		new ErrorEntry(50,"Invalid session"),
		new ErrorEntry(51,"Invalid licenseKey"),
		new ErrorEntry(52,"Incompatible Firmware"),
		new ErrorEntry(60, "Function Failed"),
		new ErrorEntry(61, "Illegal Instruction"),
		new ErrorEntry(62, "Bad Instruction Param"),
		new ErrorEntry(63, "Error occcurred during processing"),
		new ErrorEntry(64, "Polling Timeout"),
		new ErrorEntry(100, "Open disk failure"),
		new ErrorEntry(101, "Close disk failure"),
		new ErrorEntry(102, "Write disk failure"),
		new ErrorEntry(103, "Read disk failure"),
		new ErrorEntry(104, "No data transmission"),
		new ErrorEntry(105, "No data reception"),
		new ErrorEntry(105, "No data reception"),
		new ErrorEntry(176, "Contactless Enabled"),
		new ErrorEntry(0xe0, "(SC) NO_ATR"),
		new ErrorEntry(0xe1, "(SC) TS of ATR Error"),
		new ErrorEntry(0xe2, "(SC) TCK of ATR Error"),
		new ErrorEntry(0xe3, "(SC) Read SC Timeout"),
		new ErrorEntry(0xe4, "(SC) ACK Error"),
		new ErrorEntry(0xe5, "(SC) SW1 Error"),
		new ErrorEntry(0xe6, "(SC) EDC Error"),
		new ErrorEntry(404, "AS3922 Error"),
		new ErrorEntry(300, "Data payload length error"),
		new ErrorEntry(301, "Customer length error"),
		new ErrorEntry(400, "No appilcation device"),
		new ErrorEntry(401, "Not a valid microSD"),
		new ErrorEntry(403, "Not enought space on microSD for TEMP_SYS.DFI file"),
		new ErrorEntry(405, "t=1 Protocol Error"),
		new ErrorEntry(406, "t=1 Protocol Error Bad Checksum"),
		new ErrorEntry(407, "t=1 Protocol Error Bad Response from SE"),
		new ErrorEntry(408, "t=1 Protocol Error No Response from SE"),
		new ErrorEntry(409, "t=1 Protocol Error Abort Response from SE"),
		new ErrorEntry(998, "This Android OS has a bug that does not allow APi to function"),
		new ErrorEntry(999, "Bad file retry open Session")
	};
	
	/**
	 * Returns the message stored for code 403, the preallocation space failure, or an empty string
	 * if no entry has that code.
	 */
	public static String getNoSpaceMessage() {
		for( int i = 1 ; i < errors.length ; i++ ) {
			if( errors[i].code == 403 ) {
				return errors[i].message;
			}
		}
		return "";
	}

	/**
	 * Throws for every listed code but 0 "Success", which it skips like getNoSpaceMessage.
	 * Unlisted codes return normally.
	 */
	static public void checkError( int code ) throws java.io.IOException {
		// Example: checkError(403) throws an IOException whose message is the 403 text, while
		// checkError(7) finds no entry and returns normally.
		for( int i = 1 ; i < errors.length ; i++ ) {
			if( code == errors[i].code ) {
				throw new java.io.IOException(errors[i].message);
			}
		}
    }
}

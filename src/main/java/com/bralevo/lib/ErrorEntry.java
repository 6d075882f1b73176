package com.bralevo.lib;

/**
 * Error code paired with its message.
 *
 */

final class ErrorEntry {
	public int code;
	public String message;
	/**
	 * Plain holder with public fields, read directly by ErrorCodes lookups.
	 */
	ErrorEntry(int code, String msg) {
		this.code = code;
		this.message = msg;
	}
}

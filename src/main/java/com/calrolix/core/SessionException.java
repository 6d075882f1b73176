/*
 * Checked exception, so callers must catch or declare it; only the constructor that takes a
 * message is public.
 */
package com.calrolix.core;

public class SessionException extends Exception {
	private static final long serialVersionUID = 1L;

	SessionException() {}
	
	public SessionException(String message) {
		
		super(message);
	}
}

/*
 * Unchecked exception with an optional message; only this package can build one without a message,
 * since that constructor is package-private.
 */
package com.calrolix.core;

public class CardRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	CardRuntimeException() {
	}
	
	public CardRuntimeException(String s) {
		super(s);
	}
}

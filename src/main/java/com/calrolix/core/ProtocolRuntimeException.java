/*
 * Unchecked exception; other packages must supply a message, because the no-argument constructor
 * is package-private.
 */
package com.calrolix.core;

public class ProtocolRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	ProtocolRuntimeException() {
	}
	
	public ProtocolRuntimeException(String s) {
		super(s);
	}
}

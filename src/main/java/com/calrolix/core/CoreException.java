package com.calrolix.core;

/**
 * Checked exception; unlike the others here, both constructors are public.
 */
public class CoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public CoreException() {
	}
	
	// Constructs a CoreException with a detailed message
	public CoreException(String msg) {
		super(msg);
	}
}

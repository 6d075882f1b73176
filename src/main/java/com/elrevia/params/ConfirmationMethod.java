package com.elrevia.params;

/**
 * How a registration is confirmed; getType() is the value sent to the server.
 */
public enum ConfirmationMethod {
	NONE("NONE");

	private String type;

	private ConfirmationMethod(String type) {
		this.type = type;
	}

	public final String getType() {
		return type;
	}
}

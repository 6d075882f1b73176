package com.elrevia.params;

/**
 * A key and value sent to the server with a registration.
 */
public class Property {
	private String key;
	private String value;

	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}

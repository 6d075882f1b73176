/*
 * Push channel types, each with the name string that getPushTypeName() returns.
 */
package com.elrevia.params;

public enum PushTypes {
	GCM("GCM");

	private String pushTypeName;

	private PushTypes(String pushTypeName) {
		this.pushTypeName = pushTypeName;
	}

	public final String getPushTypeName() {
		return pushTypeName;
	}
}

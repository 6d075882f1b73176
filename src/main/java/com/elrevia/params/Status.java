package com.elrevia.params;

import com.google.gson.annotations.SerializedName;

/**
 * A result code with its description. The server sends the code as "code", the BLE plugin as
 * "status"; both fill code.
 */
public class Status {
	@SerializedName(value = "code", alternate = {"status"})
	private int code;
	private String description;

	public Status(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}

/*
 * Lists technologies, each with a wire name that fromString matches case-insensitively, and sends
 * them across parcels as ordinals.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum Technologies implements Parcelable {
	ADVANT("advant"), 
	MIFARE_CLASSIC("mifareClassic"), 
	/**
	 * The constant is MIFARE_DESIRE but its wire name is "mifareDesfire", so fromString needs the
	 * latter text to find it.
	 */
	MIFARE_DESIRE("mifareDesfire"),
	BLE("ble");

	private String name;

	private Technologies(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<Technologies> CREATOR = new Parcelable.Creator<Technologies>() {
		public Technologies createFromParcel(Parcel in) {
			return Technologies.values()[in.readInt()];
		}

		public Technologies[] newArray(int size) {
			return new Technologies[size];
		}
	};

	/**
	 * Matches on the wire name, not the constant name: "BLE" and "ble" give BLE, "ADVANT" gives
	 * ADVANT, and null or unknown text gives null.
	 */
	public static Technologies fromString(String text) {
		if (text != null) {
			for (Technologies tech : Technologies.values()) {
				if (text.equalsIgnoreCase(tech.name)) {
					return tech;
				}
			}
		}
		
		return null;
	}
}

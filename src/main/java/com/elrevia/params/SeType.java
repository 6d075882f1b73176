/*
 * Names three element kinds, parsed case-insensitively from text and sent across parcels by
 * ordinal, the same scheme AppStatus uses.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum SeType implements Parcelable {
	SDCARD("SDCARD"), BLE("BLE"), USIM("USIM");

	String name;

	private SeType(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public static SeType fromString(String text) {
		if (text != null) {
			for (SeType se : SeType.values()) {
				if (text.equalsIgnoreCase(se.name)) {
					return se;
				}
			}
		}

		return null;
	}
	
	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<SeType> CREATOR = new Parcelable.Creator<SeType>() {
		public SeType createFromParcel(Parcel in) {
			// An int outside 0..2 throws ArrayIndexOutOfBoundsException, so writer and reader must
			// agree on constant order.
			return SeType.values()[in.readInt()];
		}

		public SeType[] newArray(int size) {
			return new SeType[size];
		}
	};
}

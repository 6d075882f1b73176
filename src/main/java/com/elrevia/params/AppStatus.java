/*
 * Enumerates application states, each tied to a wire name that fromString matches
 * case-insensitively, and sends them across Android parcels by ordinal only.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

public enum AppStatus implements Parcelable {
	DEPLOYED ("deployed"), AVAILABLE("available"), REMOVED("removed"), DEPLOY_IN_PROGRESS("deployInProgress"), REMOVE_IN_PROGRESS("removeInProgress");

	private String appStatus;

	AppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public final String getName() {
		return this.appStatus;
	}

	/**
	 * Checks every constant in turn, so "deployed" or "DEPLOYED" gives DEPLOYED and
	 * "DeployInProgress" gives DEPLOY_IN_PROGRESS; null or unmatched text gives null rather than
	 * throwing.
	 */
	public static AppStatus fromString(String text) {
		if (text != null) {
			for (AppStatus appStatus : values()) {
				if (text.equalsIgnoreCase(appStatus.appStatus)) {
					return appStatus;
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
		// Only the ordinal is written, so reordering or inserting constants changes what
		// already-written parcels decode to.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<AppStatus> CREATOR = new Parcelable.Creator<AppStatus>() {
		public AppStatus createFromParcel(Parcel in) {
			return AppStatus.values()[in.readInt()];
		}

		public AppStatus[] newArray(int size) {
			return new AppStatus[size];
		}
	};
}

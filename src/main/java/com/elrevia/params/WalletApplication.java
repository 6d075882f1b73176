/*
 * Holds one wallet application's identity, status, metadata and placement, and can be sent across
 * Android parcels or Java serialization. mergeApp folds a newer, possibly partial record into this
 * one field by field, keeping current values where the incoming ones are absent. getWalletAppInfo
 * derives a reduced four-field WalletApplicationInfo view. The private Parcel constructor reads
 * fields in exactly the order and types that writeToParcel writes them.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WalletApplication implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	private String walletAppId;
	private String parentId;
	private AppStatus appStatus;
	private String metadataVersion;
	private WalletMetadata metadata;
	private Technologies technologyName;
	private SeType seType;
	private int qualifier;
	
	public WalletApplication(String walletAppId, String parentId,
			AppStatus appStatus, String metadataVersion,
			WalletMetadata metadata, Technologies technologyName,
			SeType seType, int qualifier) {
		super();
		this.walletAppId = walletAppId;
		this.parentId = parentId;
		this.appStatus = appStatus;
		this.metadataVersion = metadataVersion;
		this.metadata = metadata;
		this.technologyName = technologyName;
		this.seType = seType;
		this.qualifier = qualifier;
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; changing one side without the
	 * other shifts every later field.
	 */
	private WalletApplication(Parcel pIn) {
		this.walletAppId = pIn.readString();
		this.parentId = pIn.readString();
		this.appStatus = pIn.readParcelable(AppStatus.class.getClassLoader());
		this.metadataVersion = pIn.readString();
		this.metadata = pIn.readParcelable(WalletMetadata.class.getClassLoader());
		this.technologyName = pIn.readParcelable(Technologies.class.getClassLoader());
		this.seType = pIn.readParcelable(SeType.class.getClassLoader());
		this.qualifier = pIn.readInt();
	}
	
	public String getWalletAppId() {
		return walletAppId;
	}

	public String getParentId() {
		return parentId;
	}

	public AppStatus getAppStatus() {
		return appStatus;
	}

	public String getMetadataVersion() {
		return metadataVersion;
	}

	public WalletMetadata getMetadata() {
		return metadata;
	}

	public Technologies getTechnologyName() {
		return technologyName;
	}

	public SeType getSeType() {
		return seType;
	}

	public int getQualifier() {
		return qualifier;
	}
	
	/**
	 * WalletApplicationInfo calls getName on the status, so this throws NullPointerException when
	 * appStatus is null.
	 */
	public WalletApplicationInfo getWalletAppInfo(){
		return new WalletApplicationInfo(this.walletAppId, this.metadataVersion, this.appStatus, this.qualifier);
	}

	/**
	 * Null means unknown for every field except qualifier, which is a primitive and is always
	 * copied. For example, a current parentId "p1" with an incoming "" stays "p1", while a current
	 * qualifier 3 with an incoming 0 becomes 0. appToMerge must be non-null.
	 */
	public void mergeApp(WalletApplication appToMerge) {
		// for parent id
		if (!(appToMerge.parentId == null || appToMerge.parentId.isEmpty())) {
			this.parentId = appToMerge.parentId;
		}
		
		// for status
		if (appToMerge.appStatus != null) {
			this.appStatus = appToMerge.appStatus;
		}
		
		if (appToMerge.technologyName != null) {
			this.technologyName = appToMerge.technologyName;
		}
		
		if (appToMerge.seType != null) {
			this.seType = appToMerge.seType;
		}
		
		// Same rule as parentId: an empty version string does not overwrite a known one.
		if (appToMerge.metadataVersion != null && !appToMerge.metadataVersion.isEmpty()) {
			this.metadataVersion = appToMerge.metadataVersion;
		}
		
		// The incoming metadata object is adopted by reference, not copied, so later changes
		// through either record affect both.
		if (this.metadata == null) {
			// With no metadata of its own, the app takes the incoming metadata.
			this.metadata = appToMerge.metadata;
		} else if (appToMerge.metadata != null) {
			// Merges into the existing metadata instead of replacing it.
			this.metadata.mergeMetadata(appToMerge.getMetadata());
		}
		
		// always take the incoming qualifier
		this.qualifier = appToMerge.qualifier;
	}
	
	@Override
	public String toString() {
		return "WalletApplication [walletAppId=" + walletAppId + ", parentId="
				+ parentId + ", appStatus=" + appStatus + ", metadataVersion="
				+ metadataVersion + ", metadata=" + metadata
				+ ", technologyName=" + technologyName + ", seType=" + seType
				+ ", qualifier=" + qualifier + "]";
	}

	public static final Parcelable.Creator<WalletApplication> CREATOR = new Parcelable.Creator<WalletApplication>() {
		public WalletApplication createFromParcel(Parcel in) {
			return new WalletApplication(in);
		}

		public WalletApplication[] newArray(int size) {
			return new WalletApplication[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOut, int flags) {
		// Writes in the order the Parcel constructor reads them; enum fields go through
		// writeParcelable, which delegates to each enum's writeToParcel and so records its
		// ordinal.
		pOut.writeString(this.walletAppId);
		pOut.writeString(this.parentId);
		pOut.writeParcelable(this.appStatus, flags);
		pOut.writeString(this.metadataVersion);
		pOut.writeParcelable(this.metadata, flags);
		pOut.writeParcelable(this.technologyName, flags);
		pOut.writeParcelable(this.seType, flags);
		pOut.writeInt(this.qualifier);
	}
}

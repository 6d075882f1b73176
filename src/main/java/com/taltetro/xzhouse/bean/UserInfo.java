/*
 * Carries one user's fields as strings and can be passed between Android components as a
 * Parcelable. writeToParcel writes id, lockKeyCount, pwdCount, userDesc and userNo in that order,
 * and the Parcel constructor reads them back in the same order. A field added or moved in one
 * place must be mirrored in the other. writeString and readString carry null, so unset fields
 * survive the round trip.
 */
package com.taltetro.xzhouse.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable
{
	private String id = null;
	private String lockKeyCount = null;
	private String pwdCount = null;
	private String userDesc = null;
	private String userNo = null;
	
	public UserInfo()
	{
		super();
	}
	
	/**
	 * Parcel stores no field names, so reading in exactly the write order is the only thing that
	 * matches values to fields.
	 */
	public UserInfo(Parcel pacel)
	{
		this.id = pacel.readString();
		this.lockKeyCount = pacel.readString();
		this.pwdCount = pacel.readString();
		this.userDesc = pacel.readString();
		this.userNo = pacel.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLockKeyCount() {
		return lockKeyCount;
	}

	public void setLockKeyCount(String lockKeyCount) {
		this.lockKeyCount = lockKeyCount;
	}

	public String getPwdCount() {
		return pwdCount;
	}

	public void setPwdCount(String pwdCount) {
		this.pwdCount = pwdCount;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	@Override
	public int describeContents() 
	{
		// 0 means the contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(this.id);
		dest.writeString(this.lockKeyCount);
		dest.writeString(this.pwdCount);
		dest.writeString(this.userDesc);
		dest.writeString(this.userNo);
	}
	
	/**
	 * CREATOR is the hook the framework uses to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<UserInfo> CREATOR = new Creator<UserInfo>() 
	{
		@Override
		public UserInfo createFromParcel(Parcel source) 
		{
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) 
		{
			// newArray lets the framework allocate typed arrays when it unparcels a list of users.
			return new UserInfo[size];
		}
	};

}

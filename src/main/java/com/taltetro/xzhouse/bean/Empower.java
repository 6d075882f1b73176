/*
 * Holds one authorization record as five nullable strings and makes it Parcelable so it can travel
 * inside Android intents or bundles. The Parcel constructor and writeToParcel handle the fields in
 * one fixed order: id, phone, user id, start date, end date. CREATOR connects that constructor to
 * the platform's unparceling.
 */
package com.taltetro.xzhouse.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Empower implements Parcelable
{
	private String id = null;
	private String empowerFangPhone = null;
	private String empowerUeseId = null;
	private String empowerStartDate = null;
	private String empowerEndDate = null;
	
	public Empower()
	{
		super();
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
	 * side only would shift each value into the wrong field.
	 */
	public Empower(Parcel pacel)
	{
		this.id = pacel.readString();
		this.empowerFangPhone = pacel.readString();
		this.empowerUeseId = pacel.readString();
		this.empowerStartDate = pacel.readString();
		this.empowerEndDate = pacel.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmpowerFangPhone() {
		return empowerFangPhone;
	}

	public void setEmpowerFangPhone(String empowerFangPhone) {
		this.empowerFangPhone = empowerFangPhone;
	}

	public String getEmpowerUeseId() {
		return empowerUeseId;
	}

	public void setEmpowerUeseId(String empowerUeseId) {
		this.empowerUeseId = empowerUeseId;
	}

	public String getEmpowerStartDate() {
		return empowerStartDate;
	}

	public void setEmpowerStartDate(String empowerStartDate) {
		this.empowerStartDate = empowerStartDate;
	}

	public String getEmpowerEndDate() {
		return empowerEndDate;
	}

	public void setEmpowerEndDate(String empowerEndDate) {
		this.empowerEndDate = empowerEndDate;
	}

	@Override
	public int describeContents() 
	{
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(this.id);
		dest.writeString(this.empowerFangPhone);
		dest.writeString(this.empowerUeseId);
		dest.writeString(this.empowerStartDate);
		dest.writeString(this.empowerEndDate);
	}
	
	/**
	 * The Parcelable contract requires this field to be named CREATOR, because the platform looks
	 * it up by that name when rebuilding objects.
	 */
	public static final Parcelable.Creator<Empower> CREATOR = new Creator<Empower>() 
	{
		@Override
		public Empower createFromParcel(Parcel source) 
		{
			return new Empower(source);
		}

		@Override
		public Empower[] newArray(int size) 
		{
			// Only sizes the array; every element starts as null.
			return new Empower[size];
		}
	};

}

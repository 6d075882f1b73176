/*
 * Holds descriptive wallet metadata as strings, an image list and a map of custom parameters, and
 * carries it through Android Parcels or Java serialization. Callers can set fields by their
 * declared name through reflection, or overlay another instance with mergeMetadata. writeToParcel
 * and the private Parcel constructor must read and write the fields in the same order. The custom
 * parameter map travels as a length-prefixed Java-serialized byte array, and on reading, only
 * classes named under "java." or primitive arrays are resolved.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletMetadata implements Parcelable, Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * String fields start as "" rather than null because mergeMetadata treats "" as "keep the
	 * target's value" and null as "clear it", so fields left at their defaults do not change
	 * anything when merged.
	 */
	private String name             		= "";
	private String companyname      		= "";
	private String icon             		= "";
	private String validfrom        		= "";
	private String validto          		= "";
	private String description     		 	= "";
	private String category         		= "";
	/**
	 * An empty list also counts as "no change" in mergeMetadata.
	 */
	private List<String> images     		= new ArrayList<String>();
	private String remarks          		= "";
	private String creatorusername  		= "";
	private String creatortimestamp 		= "";
	private String modifierusername 		= "";
	private String modifiertimestamp 		= "";
	/**
	 * Values must be Serializable to be written by writeToParcel and must have classes under
	 * "java." to be read back. Otherwise the map is lost in transit and arrives empty.
	 */
	private Map<String, Object> customParameters = new HashMap<>();

	/**
	 * Arguments are stored as given, so a null here stays null. All other fields keep their "" or
	 * empty-collection defaults.
	 */
	public WalletMetadata(String name,
	        String creatorUserName, String creatorTimestamp,
	        String modifierUserName, String modifierTimestamp)
	{
	    this.name               = name;
	    this.creatorusername    = creatorUserName;
	    this.creatortimestamp   = creatorTimestamp;
	    this.modifierusername   = modifierUserName;
	    this.modifiertimestamp  = modifierTimestamp;
	}

    public WalletMetadata() {
}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompanyName() {
        return companyname;
    }

    public void setCompanyName(String companyName) {
        this.companyname = companyName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getValidFrom() {
        return validfrom;
    }

    public void setValidFrom(String validFrom) {
        this.validfrom = validFrom;
    }

    public String getValidTo() {
        return validto;
    }

    public void setValidTo(String validTo) {
        this.validto = validTo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the live list rather than a copy, so changes by the caller affect this instance and
     * what it later writes to a Parcel.
     */
    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getCreatorUserName() {
        return creatorusername;
    }

    public void setCreatorUserName(String creatorUserName) {
        this.creatorusername = creatorUserName;
    }

    public String getCreatorTimestamp() {
        return creatortimestamp;
    }

    public void setCreatorTimestamp(String creatorTimestamp) {
        this.creatortimestamp = creatorTimestamp;
    }

    public String getModifierUserName() {
        return modifierusername;
    }

    public void setModifierUserName(String modifierUserName) {
        this.modifierusername = modifierUserName;
    }

    public String getModifierTimestamp() {
        return modifiertimestamp;
    }

    public void setModifierTimestamp(String modifierTimestamp) {
        this.modifiertimestamp = modifierTimestamp;
    }

    /**
     * Returns the live map. mergeCustomParameters adds entries into this same object.
     */
    public Map<String, Object> getCustomParameters() {
        return customParameters;
    }

    /**
     * mergeMetadata calls putAll on whatever map is stored here, so the map must be non-null and
     * modifiable when a merge happens.
     */
    public void setCustomParameters(Map<String, Object> customParameters) {
        this.customParameters = customParameters;
    }

    /**
     * Looks up the field by its exact declared spelling, such as "companyname" or "validto", not
     * by the accessor name. Every failure is logged and swallowed, so the field keeps its old
     * value. For example, setField("validto", "null") stores a real null.
     */
    public void setField(String field, Object value)
    {
        try
        {
            //workaround for null values
            if(value instanceof String && ((String)value).equals("null"))
            {
                value = null;
            }
            // Long values are stored as their string form
            if(value instanceof Long && (value = ((Long)value).toString()).equals("null"))
            {
                value = null;
            }
            // getDeclaredField only sees fields declared in this class. A misspelled name goes to
            // the NoSuchFieldException branch.
            Field f = WalletMetadata.class.getDeclaredField(field);
            // Needed because every field is private.
            f.setAccessible(true);
            // A value whose type does not fit the field, such as an Integer for a String field,
            // throws IllegalArgumentException. The branch below logs the field name and value.
            f.set(this, value);
        }
        catch (SecurityException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata field",e);
        }
        catch (NoSuchFieldException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata field",e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "IllegalArgumentException: NOF to be set: "+field);
            Log.w("TAG_TELMEREX_SERVER", "IllegalArgumentException: Value to be set: "+value.toString());
        }
        catch (IllegalAccessException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata field",e);
        }
    }

    /**
     * Takes the same reflective path as setField but without the "null" or Long conversions.
     * Generics are erased at run time, so any List is accepted for images. A field whose type
     * cannot hold a List ends in the IllegalArgumentException branch.
     */
    public void setListField(String field, List<Object> value)
    {
        try
        {
            Field f = WalletMetadata.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(this, value);
        }
        catch (SecurityException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata List field",e);
        }
        catch (NoSuchFieldException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata List field",e);
        }
        catch (IllegalArgumentException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "IllegalArgumentException: Value to be set: "+value.toString());
        }
        catch (IllegalAccessException e)
        {
            Log.w("TAG_TELMEREX_SERVER", "Issue setting Metadata List field",e);
        }
    }

	/**
	 * Applies a three-way rule to every String field and to images. A null in the source clears
	 * the target, an empty value keeps the target's value, and anything else replaces it. For
	 * example, with a source where name is null, category is "" and icon is "a.png", this instance
	 * ends with name null, its old category, and icon "a.png". The argument itself must be
	 * non-null.
	 */
	public void mergeMetadata(
	        WalletMetadata metadataToMerge)
	{
	    if(metadataToMerge.name == null)
	    {
	        this.name               = null;
	    }
	    else if(!metadataToMerge.name.isEmpty())
	    {
	        this.name               = metadataToMerge.name;
	    }

	    if(metadataToMerge.category == null)
	    {
	        this.category           = null;
	    }
        else if(!metadataToMerge.category.isEmpty())
	    {
	        this.category           = metadataToMerge.category;
	    }

	    if(metadataToMerge.companyname == null)
	    {
	        this.companyname        = null;
	    }
	    else if(!metadataToMerge.companyname.isEmpty())
	    {
	        this.companyname        = metadataToMerge.companyname;
	    }

	    if(metadataToMerge.description == null)
	    {
	        this.description        = null;
	    }
	    else if(!metadataToMerge.description.isEmpty())
	    {
	        this.description        = metadataToMerge.description;
	    }

	    if(metadataToMerge.icon == null)
	    {
	        this.icon               = null;
	    }
        else if(!metadataToMerge.icon.isEmpty())
	    {
	        this.icon               = metadataToMerge.icon;
	    }

	    if(metadataToMerge.remarks == null)
	    {
	        this.remarks            = null;
	    }
        else if(!metadataToMerge.remarks.isEmpty())
	    {
	        this.remarks            = metadataToMerge.remarks;
	    }

	    if(metadataToMerge.validto == null)
	    {
	        this.validto            = null;
	    }
        else if(!metadataToMerge.validto.isEmpty())
	    {
	        this.validto            = metadataToMerge.validto;
	    }

	    if(metadataToMerge.validfrom == null)
	    {
	        this.validfrom          = null;
	    }
        else if(!metadataToMerge.validfrom.isEmpty())
	    {
	        this.validfrom          = metadataToMerge.validfrom;
	    }

	    if(metadataToMerge.creatortimestamp == null)
	    {
	        this.creatortimestamp   = null;
	    }
        else if(!metadataToMerge.creatortimestamp.isEmpty())
	    {
	        this.creatortimestamp   = metadataToMerge.creatortimestamp;
	    }

	    if(metadataToMerge.creatorusername == null)
	    {
	        this.creatorusername    = null;
	    }
        else if(!metadataToMerge.creatorusername.isEmpty())
	    {
	        this.creatorusername    = metadataToMerge.creatorusername;
	    }

	    if(metadataToMerge.modifiertimestamp == null)
	    {
	        this.modifiertimestamp  = null;
	    }
        else if(!metadataToMerge.modifiertimestamp.isEmpty())
	    {
	        this.modifiertimestamp  = metadataToMerge.modifiertimestamp;
	    }

	    if(metadataToMerge.modifierusername == null)
	    {
	        this.modifierusername  = null;
	    }
        else if(!metadataToMerge.modifierusername.isEmpty())
	    {
	        this.modifierusername  = metadataToMerge.modifierusername;
	    }

	    // Custom parameters have no clearing branch. The source map goes straight to putAll, so it
	    // is combined key by key instead of replaced.
	    mergeCustomParameters(metadataToMerge.getCustomParameters());

	    if(metadataToMerge.images == null)
	    {
	    	this.images = null;
	    }
        else if(!metadataToMerge.images.isEmpty())
	    {
	    	// Assigns the source's list instance itself, so both objects share one list
	    	// afterwards.
	    	this.images = metadataToMerge.images;
	    }
	}

    private void mergeCustomParameters(Map<String, Object> paramsToMerge)
    {
    	// Source entries overwrite matching keys, and keys found only here are kept. For example,
    	// {a=1, b=2} merged with {b=3} gives {a=1, b=3}.
    	this.customParameters.putAll(paramsToMerge);
    }

	@Override
	public String toString() {
		return "WalletMetadata [name=" + name + ", companyname=" + companyname + ", icon=" + icon + ", validfrom="
				+ validfrom + ", validto=" + validto + ", description=" + description + ", category=" + category
				+ ", images=" + images + ", remarks=" + remarks + ", creatorusername=" + creatorusername
				+ ", creatortimestamp=" + creatortimestamp + ", modifierusername=" + modifierusername
				+ ", modifiertimestamp=" + modifiertimestamp + ", customParameters=" + customParameters + "]";
	}

	@Override
    public int describeContents() 
    {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }
	
	/**
	 * Mirrors writeToParcel step for step. Field initializers run before this body, so
	 * customParameters already holds an empty HashMap if deserialization below fails.
	 */
	private WalletMetadata(Parcel in) {
    	name	        	= in.readString();
    	companyname         = in.readString();
    	icon	            = in.readString();
    	validfrom	        = in.readString();
    	validto				= in.readString();
    	description         = in.readString();
    	category	        = in.readString();
    	images         		= new ArrayList<String>();
    	in.readStringList(images);
    	remarks	        	= in.readString();
    	creatorusername	    = in.readString();
    	creatortimestamp  	= in.readString();
    	modifierusername	= in.readString();
    	modifiertimestamp 	= in.readString();
    	
    	// The length written ahead of the bytes sizes the buffer that readByteArray fills, so
    	// writer and reader must agree on it.
    	int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readByteArray(bytes);

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes); 
    	// With the writer's zero-length fallback, the ObjectInputStream constructor finds no
    	// stream header and throws an IOException. The catch logs it and leaves the map empty.
    	try {
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Runs for every class descriptor in the stream, including the map class and
					// each nested value type, before that class is loaded.
					checkCustomParameterClass(desc.getName());
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Proxy classes are not supported in custom parameters");
				}
			};
			// An InvalidClassException from the checks is an IOException, so a rejected class is
			// logged and the map stays empty.
			customParameters = (Map<String, Object>) ois.readObject();
		} catch (IOException e) {
			Log.w("TAG_TELMEREX_SERVER", "Issue setting custom parameters from input stream",e);
		} catch (ClassNotFoundException e) {
			Log.w("TAG_TELMEREX_SERVER", "Issue setting custom parameters from input stream",e);
		}
    }

    /**
     * Strips array dimensions to reach the element class name. For example, "[[I" reduces to "I"
     * and passes as a primitive array, "[Ljava.lang.String;" becomes "java.lang.String" and
     * passes, and "[Lcom.x.Foo;" becomes "com.x.Foo" and is rejected.
     */
    private static void checkCustomParameterClass(String className) throws InvalidClassException
    {
        String name = className;
        boolean isArray = false;
        while (name.startsWith("["))
        {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray)
        {
            // A single character left after the brackets is a primitive type code.
            if (name.length() == 1)
            {
                return;
            }
            if (name.startsWith("L") && name.endsWith(";"))
            {
                name = name.substring(1, name.length() - 1);
            }
        }
        // The prefix test alone covers non-array names such as "java.util.HashMap".
        if (!name.startsWith("java."))
        {
            throw new InvalidClassException(className, "Unsupported class in custom parameters");
        }
    }

    /**
     * Android finds this public static field by reflection when rebuilding objects from a Parcel.
     * It routes to the private constructor.
     */
    public static final Parcelable.Creator<WalletMetadata> CREATOR = new Parcelable.Creator<WalletMetadata>() 
    {
        public WalletMetadata createFromParcel(Parcel in) 
        {
            return new WalletMetadata(in);
        }
 
        public WalletMetadata[] newArray(int size) 
        {
            // The slots start as null.
            return new WalletMetadata[size];
        }
    };

	/**
	 * The field order here is the wire format that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.companyname);
        dest.writeString(this.icon);
        dest.writeString(this.validfrom);
        dest.writeString(this.validto);
        dest.writeString(this.description);
        dest.writeString(this.category);
        dest.writeStringList(this.images);
        dest.writeString(this.remarks);
        dest.writeString(this.creatorusername);
        dest.writeString(this.creatortimestamp);
        dest.writeString(this.modifierusername);
        dest.writeString(this.modifiertimestamp);
        
        // The length and bytes are written only after serialization completes, so a failure such
        // as a non-Serializable value leaves nothing partial in the Parcel before the fallback.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this.customParameters);
			oos.flush();
			byte[] bytes = baos.toByteArray();

			dest.writeInt(bytes.length);
			dest.writeByteArray(bytes);
		} catch (IOException e) {
			Log.w("TAG_TELMEREX_SERVER", "Issue creating Metadata output stream",e);
			// The reader still expects a length and an array; an empty one reads as no parameters.
			dest.writeInt(0);
			dest.writeByteArray(new byte[0]);
		}
	}
}

package com.calrolix.mpl.c.appinfo;

import com.calrolix.mpl.common.BaseTags;

/**
 * Bag o' constants used for communication with cards.
 */
public interface ApduConstants extends BaseTags {


	/**
	 * These are the tags passed to getData and putData, so changing a value changes what every
	 * caller reads or writes.
	 */
	public final static int OFFSET_TAG = 0xdf13;
	public final static int SIZE_TAG = 0xdf15;
	public final static int LIMIT_TAG = 0xdf16;
	public final static int COUNTER_TAG = 0xdf17;
	public final static int MODE_TAG = 0xdf18;
	public final static int FLAG_TAG = 0xdf19;

	public final static int FLAGS_TAG = 0xd5;
	public final static int CARD_LAYOUT_TAG = 0xdf47; 
	
	public final static int WRITE_LOCK_TAG = 0xdf60; 
	public final static int LOCK_TAG = 0xdf48; 
	public final static int KEYSET_TAG = 0xdf56; 
	public final static int STATUS_TAG = 0xdf51;  
	/**
	 * ApduSession reads this tag for getLifecycleState and reads PUK_COUNTER_TAG for getModeFlag.
	 */
	public final static int PIN_COUNTER_TAG = 0x9f7a;
	public final static int PUK_COUNTER_TAG = 0x9f59;
			
	public final static int TIMESTAMP_TAG = 0x9f50;
	public final static int EXPIRY_TAG = 0x9f58;
	public final static int INFO_TAG = 0xdf5f;
	public final static int CONFIG_TAG = 0xdf3b;
	public final static int STATE_TAG = 0xdf12;

	public final static int CURRENCY_TAG = 0xc9; 
	public final static int POLICY_TAG = 0xd1;

	public final static int AID_TAG = 0xca;
	public final static int APPLET_TAG = 0xcb;
}

package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataFields;
import com.calrolix.protocol.extended.data.DataRecord;
import com.calrolix.protocol.extended.data.DataSection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.TLVParser;

/**
 * This class represents the card layout descriptor.
 */
public class CardLayoutDescriptor extends TLVParser implements DataRecord {

	private int mode;
	private int category;
	
	private ApduTemplate creditBlock;
	private ApduTemplate debitBlock;
	/**
	 * Stays null when the data has no 0x10 tag.
	 */
	private ApplicationInfo extraData = null;
	
	public CardLayoutDescriptor() {
	}
	
	/**
	 * Construct from the chip data structures.
	 * @param data The binary chip data.
	 * @return An instance of this class with data from the input chip block.
	 */
	public static CardLayoutDescriptor fromBytes( byte[] data ) {
		// Null data fails at data.length with NullPointerException, and an empty array is rejected
		// with SeConnectionException before any parsing.
		if ( data.length == 0 )
			throw new SeConnectionException(null, "Invalid CLD data returned.");
		CardLayoutDescriptor ret = new CardLayoutDescriptor();
		ret.parseTLV(data, 0, data.length);
			
		return ret;
	}
	
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#getMode()
	 */
	@Override
	public int getMode() {
		return mode;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#getCategory()
	 */
	@Override
	public int getCategory() {
		return category;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#getExtraData()
	 */
	@Override
	public DataFields getExtraData() {
		return extraData;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#getCreditBlock()
	 */
	@Override
	public DataSection getCreditBlock() {
		return creditBlock;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#getDebitBlock()
	 */
	@Override
	public DataSection getDebitBlock() {
		return debitBlock;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#hasCreditBlock()
	 */
	@Override
	public boolean hasCreditBlock() {
		return creditBlock != null;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataRecord#hasDebitBlock()
	 */
	@Override
	public boolean hasDebitBlock() {
		return debitBlock != null;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.utilities.TLVParser#parseTag(int, int, byte[], int)
	 */
	@Override
	public void parseTag(int type, int len, byte[] data, int off) {
		switch (type) {
		case 0x01: { // credit
			if (creditBlock == null) {
				// The credit block is created active and the debit block inactive, which decides
				// what their master and slave checks return.
				creditBlock = ApduTemplate.create(true, data, off, len);
			} else {
				// A repeated credit tag is parsed into the existing template, so its entry lists
				// grow and its header and flags take the later values.
				creditBlock.parse(data, off, len);
			}
		} break;
		case 0x02: { // debit
			if (debitBlock == null) {
				debitBlock = ApduTemplate.create( false, data, off, len);
			} else {
				debitBlock.parse(data, off, len);
			}
		} break;
		case 0x10: { // application info
			// A later 0x10 tag replaces the earlier application info entirely.
			extraData = ApplicationInfo.create(false, data, off, len);
		} break;
		case 0x11: { // mode
			// Only the first byte counts, read unsigned as 0 to 255.
			mode = data[off] & 0xff;
		} break;
		case 0x12: { // category
			category = data[off] & 0xff;
		} break;
		default:
			break;
		}
	}

}

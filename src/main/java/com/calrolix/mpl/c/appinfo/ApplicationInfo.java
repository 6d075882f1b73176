package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataFields;
import com.calrolix.utilities.TLVParser;

/**
 * This class stores application data parsed with {@link TLVParser}.
 */
public class ApplicationInfo extends TLVParser implements DataFields {
	
	private String accountNumber = null;
	private String cardholderName = null;
	private String expiryDate = null;
	private String copyright = null;
	private String issuerLabel = null;
	private byte[] raw = null;
	
	private ApplicationInfo( byte[] data ) {
		// raw keeps the whole array given to create, not only the start to start + len slice that
		// was parsed.
		raw = data;
	}
	
	/**
	 * Construct an application info instance from chip TLV data structures.
	 * @param flag Unused.
	 * @param data Chip transaction data structures.
	 * @param start The starting offset of the data block.
	 * @param len The length of the data block.
	 * @return An application info instance with data from the input block.
	 */
	public static ApplicationInfo create( boolean flag, byte[] data, int start, int len ) {
		// flag has no effect on the result.
		ApplicationInfo ret = new ApplicationInfo( data );
		ret.parseTLV(data, start, len);
		return ret;
	}
	

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getAccountNumber()
	 */
	@Override
	public String getAccountNumber() {
		return accountNumber;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getCardholderName()
	 */
	@Override
	public String getCardholderName() {
		return cardholderName;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getExpiryDate()
	 */
	@Override
	public String getExpiryDate() {
		return expiryDate;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getCopyright()
	 */
	@Override
	public String getCopyright() {
		return copyright;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getIssuerLabel()
	 */
	@Override
	public String getIssuerLabel() {
		return issuerLabel;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataFields#getRaw()
	 */
	@Override
	public byte[] getRaw() {
		return raw;
	}


	/* (non-Javadoc)
	 * @see com.calrolix.utilities.TLVParser#parseTag(int, int, byte[], int)
	 */
	@Override
	public void parseTag(int type, int len, byte[] data, int off) {
		switch (type) {
		case 0x5a: // account number
			// Strings use the platform default charset, a tag that appears twice keeps its later
			// value, and an absent tag leaves its field null.
			accountNumber = new String(data, off, len);
			break;
		case 0x5f20: // cardholder name
			cardholderName = new String(data, off, len);
			break;
		case 0x5f24: // account expiry
			expiryDate = new String(data, off, len);
			break;
		case 0x5f25:
			copyright = new String(data, off, len);
			break;
		case 0xdf01:
			issuerLabel = new String(data, off, len);
			break;
		default:
			break;
		}
	}

}

package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataBlock;

/**
 * This class represents a configuration record from the chip transaction
 * data structures.
 */
public class ConfigRecord implements DataBlock {

	private int type;
	private byte[] payload;
	
	/**
	 * Construct a configuration record instance from the chip transaction
	 * data structures.
	 * @param data The chip transaction data structures.
	 * @param start The start offset of the configuration record.
	 * @param len The length of the configuration record.
	 */
	public ConfigRecord( byte[] data, int start, int len ) {
		// The first byte is the unsigned type, 0 to 255, and the payload is the remaining len - 1
		// bytes, so 05 AA BB with len 3 gives type 5 and payload AA BB.
		type = data[start] & 0xff;
		// len must be at least 1, because len 0 makes the array size negative and throws
		// NegativeArraySizeException.
		payload = new byte[len - 1];
		System.arraycopy(data, start + 1, payload, 0, len - 1);
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataBlock#getType()
	 */
	@Override
	public int getType() {
		return type;
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataBlock#getPayload()
	 */
	@Override
	public byte[] getPayload() {
		return payload;
	}
}

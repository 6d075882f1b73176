package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataInfo;
import com.calrolix.utilities.ByteArray;

import java.io.UnsupportedEncodingException;

/**
 * This class stores an application record from the chip data.
 */
public class ApplicationRecord implements DataInfo {
	
	private int firstByte;
	private int secondByte;
	private int priority;
	private int flags;
	private int level;
	private int code;
	private String label = null;
	
	/**
	 * Construct an application info instance from chip TLV data structures.
	 * @param data Chip transaction data structures.
	 * @param start The starting offset of the data block.
	 * @param len The length of the data block.
	 */
	public ApplicationRecord( byte[] data, int start, int len ) {
		// Layout is five single bytes stored sign-extended, a three-byte big-endian code, then a
		// UTF-8 label of len - 8 bytes, so len 12 gives a four-byte label and len must be at least
		// 8.
		firstByte = data[start++];
		secondByte = data[start++];
		priority = data[start++];
		flags = data[start++];
		level = data[start++];
		code = ByteArray.getIntBE(data, start, 3);
		start += 3;
		
		try {
			// label would stay null only if this threw, and every Java platform must support
			// UTF-8.
			label = new String(data, start, len - 8, "UTF-8");
		} catch ( UnsupportedEncodingException ex ) {
		}
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getFirstByte()
	 */
	@Override
	public int getFirstByte() {
		return firstByte;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getSecondByte()
	 */
	@Override
	public int getSecondByte() {
		return secondByte;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getPriority()
	 */
	@Override
	public int getPriority() {
		return priority;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#isBit40()
	 */
	@Override
	public boolean isBit40() {
		// Bit tests still work on the sign-extended value: a flags byte 0x90 is stored as -112 and
		// still has both 0x80 and 0x10 set.
		return (flags & 0x40) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#isBit80()
	 */
	@Override
	public boolean isBit80() {
		return (flags & 0x80) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#isBit20()
	 */
	@Override
	public boolean isBit20() {
		return (flags & 0x20) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#isBit10()
	 */
	@Override
	public boolean isBit10() {
		return (flags & 0x10) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getLevel()
	 */
	@Override
	public int getLevel() {
		return level;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getCode()
	 */
	@Override
	public int getCode() {
		return code;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataInfo#getLabel()
	 */
	@Override
	public String getLabel() {
		return label;
	}
}

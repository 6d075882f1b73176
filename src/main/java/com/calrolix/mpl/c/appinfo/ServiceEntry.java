package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataEntry;

/**
 * Instances of this class represent a service entry in the flattened
 * service block parse.
 */
public class ServiceEntry implements DataEntry {

	private int firstByte;
	private int secondByte;
	private int flags;
	private int fourthByte;
	private byte[] data;
	
	
	/**
	 * Constructs a service entry from a block of chip data.
	 * @param data The chip data block.
	 * @param start The starting offset.
	 * @param len The length of the data block.
	 */
	public ServiceEntry( byte[] data, int start, int len ) {
		// The four header bytes are stored sign-extended, so 0x80 reads as -128, and the data is
		// the remaining len - 4 bytes, so len must be at least 4.
		firstByte = data[start++];
		secondByte = data[start++];
		// The third byte is the one getFlags returns.
		flags = data[start++];
		fourthByte = data[start++];
		this.data = new byte[len - 4];
		System.arraycopy(data, start, this.data, 0, this.data.length);
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataEntry#getFirstByte()
	 */
	@Override
	public int getFirstByte() {
		return firstByte;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataEntry#getSecondByte()
	 */
	@Override
	public int getSecondByte() {
		return secondByte;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataEntry#getFourthByte()
	 */
	@Override
	public int getFourthByte() {
		return fourthByte;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataEntry#getData()
	 */
	@Override
	public byte[] getData() {
		return data;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataEntry#getFlags()
	 */
	@Override
	public int getFlags() {
		return flags;
	}

}

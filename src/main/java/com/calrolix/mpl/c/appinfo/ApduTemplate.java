package com.calrolix.mpl.c.appinfo;

import com.calrolix.protocol.extended.data.DataBlock;
import com.calrolix.protocol.extended.data.DataSection;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVParser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the APDU template in the TLV parse.
 */
public class ApduTemplate extends TLVParser implements DataSection {

	
	private ConfigRecord header;
	private int flags;
	private boolean active;
	
	/**
	 * Tag 0x16 fills certEntries (primary records), 0x17 fills appEntries (secondary) and 0x18
	 * fills highEntries (tertiary).
	 */
	private Vector descriptors;
	private Vector certEntries;
	private Vector appEntries;
	private Vector highEntries;
	
	
	public ApduTemplate() {
		active = false;
		descriptors = new Vector();
		certEntries = new Vector();
		appEntries = new Vector();
		highEntries = new Vector();
	}
	
	/**
	 * Construct the APDU template instance from the Tag/Type structures
	 * returned in the chip data blocks.
	 * @param flag The initial value of the active flag.
	 * @param data The chip block.
	 * @param start The start offset of the block.
	 * @param len The length of the block.
	 * @return The APDU template instance for the given block.
	 */
	public static ApduTemplate create( boolean flag, byte[] data, int start, int len ) {
		ApduTemplate ret = new ApduTemplate();
		ret.parseTLV(data, start, len);
		// active is set after parsing and parseTag never touches it, so its value always comes
		// from the caller and never from the data.
		ret.active = flag;
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#getHeader()
	 */
	@Override
	public DataBlock getHeader() {
		return header;
	}

	/**
	 * Enable or disable the active flag.
	 * @param onoff A flag indicating on or off.
	 */
	public void setActive( boolean onoff ) {
		active = onoff;
	}
	
	/**
	 * Re-parse the chip data blocks.
	 * @param data The chip block.
	 * @param start The start offset of the block.
	 * @param len The length of the block.
	 */
	public void parse( byte[] data, int start, int len ) {
		// Parsing again appends to the four lists without clearing them, while header and flags
		// take the last 0x13 and 0x15 tags seen.
		parseTLV(data, start, len);
	}
	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isMasterFlagSet()
	 */
	@Override
	public boolean isMasterFlagSet() {
		// The master and slave checks require active, but the lock check on 0x200 ignores it.
		return active && (flags & 0x100) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isSlaveFlagSet()
	 */
	@Override
	public boolean isSlaveFlagSet() {
		return active && (flags & 0x400) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isLockFlagSet()
	 */
	@Override
	public boolean isLockFlagSet() {
		return (flags & 0x200) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isTypeZero()
	 */
	@Override
	public boolean isTypeZero() {
		// The type is the low five bits of flags, so 0x0101 gives type 1 with the master bit set.
		return (flags & 0x1f) == 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isTypeOne()
	 */
	@Override
	public boolean isTypeOne() {
		return (flags & 0x1f) == 1;
	}

	
	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isPlainMasterFlagSet()
	 */
	@Override
	public boolean isPlainMasterFlagSet() {
		// The plain variants are true only while active is false.
		return !active && (flags & 0x100) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#isPlainSlaveFlagSet()
	 */
	@Override
	public boolean isPlainSlaveFlagSet() {
		return !active && (flags & 0x400) != 0;
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#hasSecondaryRecords()
	 */
	@Override
	public boolean hasSecondaryRecords() {
		return !appEntries.isEmpty();
	}
	

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#hasPrimaryRecords()
	 */
	@Override
	public boolean hasPrimaryRecords() {
		return !certEntries.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#hasTertiaryRecords()
	 */
	@Override
	public boolean hasTertiaryRecords() {
		return !highEntries.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#getSecondaryRecords()
	 */
	@Override
	public Enumeration getSecondaryRecords() {
		return appEntries.elements();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#getPrimaryRecords()
	 */
	@Override
	public Enumeration getPrimaryRecords() {
		return certEntries.elements();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#getTertiaryRecords()
	 */
	@Override
	public Enumeration getTertiaryRecords() {
		return highEntries.elements();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.protocol.extended.data.DataSection#getDescriptors()
	 */
	@Override
	public Enumeration getDescriptors() {
		return descriptors.elements();
	}

	/* (non-Javadoc)
	 * @see com.calrolix.utilities.TLVParser#parseTag(int, int, byte[], int)
	 */
	@Override
	public void parseTag( int type, int len, byte[] data, int off	) {
		switch ( type ) {
		case 0x13: {
			header = new ConfigRecord(data, off, len);
		} break;
		case 0x14: {
			descriptors.addElement(new ServiceEntry(data, off, len));
		} break;
		case 0x15: {
			// Reads two bytes at off as a big-endian value, whatever len says.
			flags = ByteArray.getShortBE(data, off);
		} break;
		case 0x16: {
			certEntries.addElement(new ApplicationRecord(data, off, len));
		} break;
		case 0x17: {
			appEntries.addElement(new ApplicationRecord(data, off, len));
		} break;
		case 0x18: {
			highEntries.addElement(new ApplicationRecord(data, off, len));
		} break;
		// Tags not listed are skipped.
		default:
			break;
		}
	}

}

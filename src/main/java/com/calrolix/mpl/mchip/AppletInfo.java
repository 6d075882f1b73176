package com.calrolix.mpl.mchip;

import com.calrolix.mpl.c.appinfo.ApduConstants;
import com.calrolix.mpl.c.appinfo.ApduSession;
import com.calrolix.mpl.c.appinfo.CardLayoutDescriptor;
import com.calrolix.protocol.extended.data.DataRecord;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

import java.io.UnsupportedEncodingException;

/**
 * Snapshot of the applet data taken once by load; nothing here is read from the card again
 * afterwards.
 */
public class AppletInfo {

	private LifeCycleFlags keyset;
	private MutablePrivilegeByte lock;
	private ApduResponse flags;
	private int maxPinTries;
	private int pinTriesLeft;
	private int counter;
	private byte[] rawData;
	private int minLength;
	private int maxLength;
	private Currency currency;
	private CardLayoutDescriptor cardLayout;
	private String holderName;
	
	private AppletInfo() {
	}

	/**
	 * Reads the applet info block from the card.
	 * @param sess The APDU session to use for data retrieval.
	 * @return An applet info instance with data from the card.
	 * @throws SeConnectionException Thrown on communication error.
	 */
	public static AppletInfo load(ApduSession sess) throws SeConnectionException {
		// Every card read here except the length limits passes SeConnectionException on, so a
		// single failed read aborts load and returns no instance.
		AppletInfo ret = new AppletInfo();
		ret.keyset = sess.getKeyset();
		ret.lock = sess.getLock();
		ret.flags = sess.getFlags();
		
		// Each counter is the first two bytes of its response, read big-endian.
		ret.maxPinTries = ByteArray.getShortBE(sess.getData(0xdf4d), 0);
		ret.pinTriesLeft = ByteArray.getShortBE(sess.getData(0xdf55), 0);
		ret.counter = ByteArray.getShortBE(sess.getData(0xdf4a), 0);
		
		ret.rawData = sess.getData(0x9f4f);
		
		try {
			int limit = ByteArray.getShortBE(sess.getData(0x9f4d), 0);
			// Bits 11 and up give the minimum and the low byte gives the maximum, so 0x2810 gives
			// minimum 5 and maximum 16; bits 8 to 10 are ignored.
			ret.minLength = limit >> 0x0b;
			ret.maxLength = limit & 0xff;
		} catch ( SeConnectionException e ) {
			// defaults when the card does not provide the limits
			ret.minLength = 1;
			ret.maxLength = 10;
		}
		
		
		ret.currency = Currency.toCurrency(ByteArray.getShortBE(sess.getData(ApduConstants.CURRENCY_TAG), 0));
		// An empty layout response makes fromBytes throw SeConnectionException, which load passes
		// on.
		ret.cardLayout = sess.getCardLayout();
		
		byte[] raw = sess.getData(0xdf50);
		try {
			// holderName would stay null only if this threw, and every Java platform must support
			// UTF-8.
			ret.holderName = new String(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		return ret;
	}
	
	/**
	 * @return the maxPinTries
	 */
	public int getMaxPinTries() {
		return maxPinTries;
	}

	/**
	 * @param lock the lock to set
	 */
	public void setLock(MutablePrivilegeByte lock) {
		// Replaces only the value held here; writing the lock to the card goes through
		// ApduSession.setLock.
		this.lock = lock;
	}

	/**
	 * @return the pinTriesLeft
	 */
	public int getPinTriesLeft() {
		return pinTriesLeft;
	}

	/**
	 * @return the counter
	 */
	public int getCounter() {
		return counter;
	}

	/**
	 * @return the cardLayout
	 */
	public DataRecord getCardLayout() {
		return cardLayout;
	}

	/**
	 * @return the currency
	 */
	public Currency getCurrency() {
		return currency;
	}

	/**
	 * @return the rawData
	 */
	public byte[] getRawData() {
		return rawData;
	}

	/**
	 * @return the minLength
	 */
	public int getMinLength() {
		return minLength;
	}

	/**
	 * @return the maxLength
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * @return the holderName
	 */
	public String getHolderName() {
		return holderName;
	}

	/**
	 * @return the keyset
	 */
	public LifeCycleFlags getKeyset() {
		return keyset;
	}

	/**
	 * @return the lock
	 */
	public MutablePrivilegeByte getLock() {
		return lock;
	}

	/**
	 * @return the flags
	 */
	public ApduResponse getFlags() {
		return flags;
	}

}

package com.calrolix.mpl.c.appinfo;

import com.calrolix.mpl.common.BaseSession;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.c.card.CardIdentity;
import com.calrolix.mpl.c.card.TransactionRecord;
import com.calrolix.mpl.errors.CodedException;
import com.calrolix.mpl.errors.PinBlockedException;
import com.calrolix.mpl.mchip.ApduResponse;
import com.calrolix.mpl.mchip.LifeCycleFlags;
import com.calrolix.mpl.mchip.MutablePrivilegeByte;
import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;

/**
 * The ApduSession class handles APDU exchanges with the card applet.
 */
public class ApduSession extends BaseSession {

	public static final byte KEY_NONE = (byte) 0x0;
	public static final byte KEY_ONE = (byte) 0x1;
	public static final byte KEY_MASK_HIGH = (byte) 0x80;
	
	public static final short MODE_0 = 0;
	public static final short MODE_1 = 1;
	public static final short MODE_2 = 2;
	public static final short MODE_3 = 3;
	public static final short MODE_4 = 4;
	
	
	public ApduSession(SeConnection conn, String aid) {
		super(conn, aid);
	}
	
	/**
	 * Writes the lock value to the card.
	 * @param lock The new lock level.
	 * @throws SeConnectionException If communication with the card fails.
	 */
	public void setLock( MutablePrivilegeByte lock ) {
		// Unlike AppletInfo.setLock, this writes to the card.
		putData(ApduConstants.LOCK_TAG, lock.toBytes());
	}
	
	/**
	 * Changes the offline PIN.
	 * @param oldPin The current PIN, or null.
	 * @param newPin The new PIN, or null.  At least one of the two must be given.
	 * @throws CodedException If the PIN operation failed.
	 * @throws PinBlockedException If the card reports the PIN as blocked.
	 */
	public void changeOfflinePin(Passcode oldPin, String newPin) throws CodedException, PinBlockedException {
		if ( oldPin == null && newPin == null )
			throw new SeConnectionException(null, "changeOfflinePin: requires a valid PIN or PUK.");
		// The length is the 5-byte header plus 8 bytes for each PIN given: both PINs make 21 bytes
		// with Lc 16, and one PIN makes 13 bytes with Lc 8.
		int size = 5;
		if ( oldPin != null )
			size += 8;
		if ( newPin != null )
			size += 8;
		byte[] apdu = new byte[size];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xd2;
		apdu[2] = 0;
		// P2 tells the card which PINs follow: 0x00 for the new PIN only, 0x80 for the old PIN
		// only, 0x01 for both.
		if ( oldPin == null ) apdu[3] = KEY_NONE;
		else if ( newPin == null ) apdu[3] = KEY_MASK_HIGH;
		else apdu[3] = KEY_ONE;
		// Lc counts only the data bytes after the 5-byte header.
		apdu[4] = (byte) (size - 5);
		
		// size is reused here as the write offset into the data field.
		size = 5;
		if ( oldPin != null ) {
			System.arraycopy(oldPin.toBytes(), 0, apdu, size, 8);
			size += 8;
		}
		// The new PIN fills its 8-byte slot from the start, and any unused trailing bytes stay
		// zero.
		if ( newPin != null )
			System.arraycopy(newPin.getBytes(), 0, apdu, size, newPin.length());
		
		try {
			exchangeApdu(apdu);
		} catch ( SeConnectionException e ) {
			// The mask test matches any status word containing all bits of 0x6982, such as 0x6983
			// as well as 0x6982 itself; every other failure goes to handleError.
			if ( (e.getStatusWord() & 0x6982) == 0x6982 )
				throw new PinBlockedException();
			handleError(e);
		}	
	}
	
	/**
	 * Sets the maximum number of offline PIN retries.
	 * @param num The new number of retries.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public void setMaxRetries( int num ) {
		byte[] apdu = new byte[5];
		// The count goes big-endian into P1 and P2, so 3 gives P1 0x00 and P2 0x03, and no data
		// follows.
		apdu[0] = (byte) 0x90;
		apdu[1] = (byte) 0x2d;
		ByteArray.putShortBE(num, apdu, 2);
		apdu[4] = 0;
		exchangeApdu(apdu);
	}
	
	/**
	 * Writes the secondary status of the card.
	 * @param lock The new secondary status byte.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public void setSecondaryStatus( MutablePrivilegeByte lock ) {
		putData(ApduConstants.WRITE_LOCK_TAG, lock.toBytes());	
	}

	/**
	 * Returns the current status of the card.
	 * @return The identifier structure from the card.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public CardIdentity getStatus() {
		return CardIdentity.fromBytes(getData(ApduConstants.STATUS_TAG));
	}

	
	/**
	 * Returns the transaction records from the card.
	 * @param mode The record selector.
	 * @return The list of transaction records.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public TransactionRecord getInfoFor( int mode ) {
		return TransactionRecord.fromBytes(readRecord(mode, 0x5c));
	}
	
	/** 
	 * Returns the card lifecycle state.
	 * @return The lifecycle state byte.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public int getLifecycleState() {
		// Only the first response byte is used, read unsigned, and an empty response throws
		// ArrayIndexOutOfBoundsException.
		return getData(ApduConstants.PIN_COUNTER_TAG)[0] & 0xff;
	}

	
	/** 
	 * Returns the card mode flag.
	 * @return The card mode flag byte from the card.
	 * @throws SeConnectionException if communication with the card fails.
	 */

	public int getModeFlag() {
		return getData(ApduConstants.PUK_COUNTER_TAG)[0] & 0xff;
	}

	/**
	 * Returns the transaction offline limit.
	 * @return The offline limit decoded from BCD.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public long getOfflineLimit() {
		return Bcd.bcdToLong(getData(ApduConstants.TIMESTAMP_TAG), 0, 6);
	}

	/**
	 * Returns the expiration date decoded from BCD.
	 * @return The expiration date.  
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public long getExpiryDate() {
		return Bcd.bcdToLong(getData(ApduConstants.EXPIRY_TAG), 0, 6);
	}

	/**
	 * Returns the card layout descriptor.
	 * @return A class representing a card layout descriptor from the returned data.
	 */
	public CardLayoutDescriptor getCardLayout() {
		return CardLayoutDescriptor.fromBytes(getData(ApduConstants.CARD_LAYOUT_TAG));
	}
	
	/**
	 * Returns the current lock.
	 * @return The current lock.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public MutablePrivilegeByte getLock( ) {
		// Each getter makes its own card read; nothing is cached.
		return new MutablePrivilegeByte(getData(ApduConstants.LOCK_TAG));
	}
	
	/**
	 * Returns the current flags.
	 * @return The current flag byte.
	 */
	public ApduResponse getFlags() {
		return new ApduResponse(getData(ApduConstants.FLAGS_TAG));
	}
	
	/**
	 * Returns the current keyset.
	 * @return The current keyset.
	 * @throws SeConnectionException if communication with the card fails.
	 */
	public LifeCycleFlags getKeyset( ) {
		return new LifeCycleFlags(getData(ApduConstants.KEYSET_TAG));
	}
	
	/**
	 * Returns transaction record 1.
	 * @return An instance of TransactionRecord with all transaction data.
	 */
	public TransactionRecord getInfo() {
		return TransactionRecord.fromBytes(readRecord(0x01, 0x5c));
	}

	public void getProcessingOptions( ) {
		// Command 80 A8 carries data 83 00, an EMV command template with an empty data object
		// list; the response is not returned to the caller.
		byte[] apdu = new byte[8];
		apdu[0] = (byte) 0x80;
		apdu[1] = (byte) 0xa8;
		apdu[2] = 0;
		apdu[3] = 0;
		apdu[4] = 2;
		apdu[5] = (byte) 0x83;
		apdu[6] = 0;
		apdu[7] = 0;
		exchangeApdu(apdu);
	}

}

package com.calrolix.mpl.payment;

import com.calrolix.core.reader.CardInfo;
import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * Details of a transaction record read from the card: amount, cashback,
 * currency, date, status, counter, merchant name and kind.
 */
public class TransactionRecord implements CardInfo {
    /**
     * -1 until tag 9F36 is read.
     */
    private int counter = -1;
    private int kind = 0;
    private Currency currency;
    private long amount;
    /**
     * 0 until tag 9C is read.
     */
    private int authStatus = 0;
    private Date date;
    private String merchantName;
    private long cashbackAmount;
    private int flags = 0;

    /**
     * BER tag class bits in the first byte of a tag.
     */
    public static final int CLASS_UNIVERSAL = 0x00;
    public static final int CLASS_APPLICATION = 0x40;
    public static final int CLASS_CONTEXT = 0x80;


    /**
     * Returns the merchant name of the record.
     *
     * @return the trimmed merchant name, or <i>null</i> if it is absent or blank
     */
    @Override
    public String getMerchantName() {
        return merchantName;
    }

    /**
     * Sets the kind of the record.
     *
     * @param kind kind of record
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Returns the kind of the record.
     */
    @Override
	public int getKind() {
        return kind;
    }


    /**
     * True if bit 0x80 of the record's flags byte is clear.
     *
     * @see #getKind
     */
    @Override
	public boolean isFlagClear() {
        // With no 9F27 tag, flags is 0, so this returns true.
        return (flags & (1 << 7)) != (1 << 7);
    }

    /**
     * Returns the status: 3 when the transaction type's high nibble is 2,
     * otherwise 1 without cashback and 2 with cashback; 0 when absent.
     *
     * @return authStatus
     */
    @Override
	public int getAuthStatus() {
        return authStatus;
    }

    /**
     * Amount of the transaction
     *
     * @return amount
     */
    @Override
	public long getAmount() {
        return amount;
    }

    /**
     * Amount of the cashback
     *
     * @return amount of cashback
     */
    @Override
	public long getCashback() {
        return cashbackAmount;
    }

    /**
     * Currency of the transaction
     *
     * @return currency
     *
     * @see #getAmount
     */
    @Override
	public Currency getCurrency() {
        return currency;
    }

    /**
     * Date of the transaction, with the current time of day
     *
     * @return date of transaction
     */
    @Override
	public Date getDate() {
        return date;
    }

    /**
     * Counter of the record, or -1 when absent
     */
    @Override
	public int getCounter() {
        return counter;
    }

    /**
     * flags is a list of tag and one-byte length pairs, and details holds the values back to back.
     * For example, flags 9F 02 06 9A 03 reads tag 0x9F02 with 6 value bytes at offset 0, then tag
     * 0x9A with 3 bytes at offset 6.
     */
    private TransactionRecord(byte[] flags, byte[] details) {
        int i = 0;
        int j = 0;

        // flags holds tags with their lengths, details the values in the same order
        while (i < details.length && j < flags.length) {
            int b = flags[j++] & 0xFF;
            // Low five bits all set mark a two-byte tag. Tags are read as at most two bytes, and
            // lengths always as a single byte.
            if ((b & 0x1F) == 0x1F) {
                b = (b << 8) + (flags[j++] & 0xFF);
            }

            int length = (flags[j++] & 0xFF);
            switch (b) {
                case 0x9F02:
                	{
                		amount = Bcd.bcdToLong(details, i, length);
                	}
                	break;
                case 0x9F03:
            		{
                		cashbackAmount = Bcd.bcdToLong(details, i, length);
                		// Tag 9C may come before or after 9F03. Either order gives status 2 for a
                		// non-zero cashback, and status 3 is kept.
                		if (cashbackAmount > 0 && authStatus == 1) {
                			authStatus = 2;
                		}
            		}
            		break;
                case 0x9A:
                	{
                		date = Bcd.bcdToDate(details, i);

                		// The time of day comes from the clock at parse time, not from the card.
                		Calendar tmp1 = Calendar.getInstance();
                		Calendar tmp2 = Calendar.getInstance();
                		tmp1.setTime(date);
                		tmp1.set(Calendar.HOUR_OF_DAY, tmp2.get(Calendar.HOUR_OF_DAY));
                		tmp1.set(Calendar.MINUTE, tmp2.get(Calendar.MINUTE));
                		tmp1.set(Calendar.SECOND, tmp2.get(Calendar.SECOND));

                		date = tmp1.getTime();
                	}
                	break;
                case 0x5f2a:
                	{
                		// Reads two big-endian bytes whatever the given length.
                		currency = Currency.toCurrency(ByteArray.getShortBE(details, i));
                	}
                	break;
                case 0x9C:
                	{
                		// The byte is sign-extended, and the shift and cast give 2 only for 0x20
                		// to 0x2F. For example, 0x21 gives status 3, and 0x00 gives 1 when there
                		// is no cashback.
                		int authByte = details[i];
                		boolean deleted = ( (byte) (authByte >> 4) == 2);

                		if (deleted) {
                			authStatus = 3;
                		} else if (cashbackAmount == 0) {
                			authStatus = 1;
                		} else {
                			authStatus = 2;
                		}
                	}
                	break;
                case 0x9f27:
                	{
                		this.flags = details[i] & 0xFF;

                		// Top two bits: 0x00 gives kind 2, 0x40 or 0x80 give kind 0, and 0xC0
                		// gives kind 1. For example, 0x93 gives kind 0.
                		switch (this.flags & 0xC0) {
                			case 0x40:
                				kind = 0;
                				break;
                			case 0x00:
                				kind = 2;
                				break;
                			case 0x80:
                				kind = 0;
                				break;
                			default:
                				kind = 1;
                		}
                	}
                	break;
                case 0x9F36:
                	{
                		counter = ByteArray.getShortBE(details, i);
                	}
                	break;
                case 0x9F4E:
                	{
                		try {
                			merchantName = new String(details, i, length, "UTF-8");
                		} catch(UnsupportedEncodingException e) {
                			break;
                		}

                		// Blank names become null.
                		merchantName = merchantName.trim();
                		if (merchantName.length() == 0) {
                			merchantName = null;
                		}
                	}
                	break;
            }
            i += length;
        }
    }

    /**
     * Creates a transaction record from a list of tags with lengths
     * and the matching value bytes.
     *
     * @param flags the tags and their lengths
     * @param details the values
     * @return a transaction record, or <i>null</i> if either argument is <i>null</i>
     */
    public static TransactionRecord fromBytes(byte[] flags,
                                              byte[] details) {
        // Empty arrays give a record with the field defaults.
        TransactionRecord r = null;

        if (flags != null && details != null) {
            r = new TransactionRecord(flags, details);
        }

        return r;
    }

    /**
     * Creates an empty record of the given kind.
     *
     * @param kind the desired kind
     */
    public TransactionRecord(int kind) {
        this.kind = kind;
    }
    
    /**
     * Returns the amount of cashback for this transaction
     * @return the cashback amount
     * @see #getCurrency
     */
    public long getCashbackAmount() {
		return cashbackAmount;
    }
    
}

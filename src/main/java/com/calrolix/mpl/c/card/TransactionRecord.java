/*
 * Carries one transaction to CardInfo consumers and is built three ways: status-only from an int,
 * from TransactionData with amount, currency and status 0, or from a 20-byte log entry through
 * fromBytes. Only the log-entry path sets flagBits, date, sequence and cardStatus. The others
 * leave flagBits 0, sequence -1, and date and cardStatus null. The status field is what getType
 * returns and what setStatus overwrites.
 */
package com.calrolix.mpl.c.card;

import com.calrolix.core.reader.CardInfo;
import com.calrolix.utilities.Bcd;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

import java.util.Calendar;
import java.util.Date;

    /**
     * A transaction record read from the card, or a status-only record.
     */
public class TransactionRecord
        implements CardInfo
{
    private int flagBits = 0;
    private int status;
    private int sequence = -1;
    private long amount;
    private Currency currency;
    private CardFlags cardStatus;
    private Date date;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CREDIT  = 0x40;
    public static final int TYPE_FAILED  = 0x80;

    /**
    * Create a blank record, purely to transmit status information to calling application.
    */
    public TransactionRecord(int status)
    {
        this.status = status;
    }

    public TransactionRecord(TransactionData transactionData)
    {
        currency = transactionData.getCurrency();
        amount = transactionData.getAmount();
        status = TYPE_NONE;
    }

    private TransactionRecord(byte[] data)
    {
        flagBits = data[0] & 0xFF;
        // The top two bits pick the status: 0x00 gives 2, 0x40 and 0x80 give 0, and 0xC0 gives -1;
        // for example, 0x45 gives 0.
        switch (flagBits & 0xC0) {
            case TYPE_NONE:
                status = 2;
                break;
            case TYPE_CREDIT:
                status = 0;
                break;
            case TYPE_FAILED:
                status = 0;
                break;
            default:
                status = -1;
        }
        // Layout: BCD amount at bytes 1–6, currency at 7–8, date from byte 9, sequence from byte
        // 12, and card flags at 14–19.
        amount = Bcd.bcdToLong(data, 1, 6);
        currency = Currency.toCurrency(ByteArray.getShortBE(data, 7));
        Calendar d = Calendar.getInstance();
        Calendar dd = Calendar.getInstance();
        d.setTime(Bcd.bcdToDate(data, 9));
        // The day comes from the entry, but the hour, minute and second come from the current
        // clock.
        d.set(Calendar.HOUR_OF_DAY, dd.get(Calendar.HOUR_OF_DAY));
        d.set(Calendar.MINUTE, dd.get(Calendar.MINUTE));
        d.set(Calendar.SECOND, dd.get(Calendar.SECOND));
        date = d.getTime();
        sequence = ByteArray.getShortBE(data, 12);
        // 14 + 6 = 20, so the flags end exactly at the end of a 20-byte entry.
        cardStatus = CardFlags.fromBytes(data, 11 + 3);
    }

    public static TransactionRecord fromBytes(byte[] data)
    {
        // Null input or any length other than 20 gives null.
        return (data != null) && (data.length == 20) ? new TransactionRecord(data) : null;
    }

    @Override
    public String getLabel()
    {
        return null;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void updateFrom(TransactionData transactionData)
    {
        currency = transactionData.getCurrency();
        amount = transactionData.getAmount();
    }

    @Override
    public int getType()
    {
        return status;
    }

    @Override
    public boolean isNonReversal()
    {
        // This is false only when bit 7 of the flag byte is set; records not built from an entry
        // have flagBits 0 and always return true.
        return (flagBits & TYPE_FAILED) != TYPE_FAILED;
    }

    @Override
    public int getVersion()
    {
        return 1;
    }

    @Override
    public long getAmount()
    {
        return amount;
    }

    @Override
    public long getFee()
    {
        return 0;
    }

    @Override
    public Currency getCurrency()
    {
        return currency;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public int getSequence()
    {
        return sequence;
    }

    public int getFlagBits()
    {
        return flagBits;
    }

    public CardFlags getCardStatus()
    {
        return cardStatus;
    }
}

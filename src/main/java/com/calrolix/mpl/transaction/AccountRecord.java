/*
 * Parses a fixed-layout text record from a byte array into a balance entry exposed through
 * BalanceInfo, with every field final once built. The constructor is private, so parse is the only
 * way to create one. parse decodes each field as a UTF-8 substring at a fixed offset from toffset,
 * reading twenty bytes in all, and derives a status from the first two fields.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.core.card.BalanceInfo;
import com.calrolix.utilities.Currency;

import java.io.UnsupportedEncodingException;

public class AccountRecord implements BalanceInfo {

  private final int code;
  private final Currency currency;
  private final boolean flagged;
  private final int status;
  private final long amount;

  private AccountRecord( final int code, final Currency currency, final boolean flagged, final int status, final long amount ){
    this.code = code;
    this.currency = currency;
    this.flagged = flagged;
    this.status = status;
    this.amount = amount;
  }

  public static AccountRecord parse( final byte[] data, final int toffset ){
    int st = 2;

    // Non-digit text makes Integer.valueOf throw NumberFormatException, and data shorter than
    // toffset plus 20 makes a decode throw before any record is built.
    int accountType = Integer.valueOf( decodeString( data, toffset, 2 ) );
    int numberType = Integer.valueOf( decodeString( data, toffset+2, 2 ) );
    boolean digital = 30 == accountType || 40 == accountType;

    // Status comes from the number type and whether the account type is 30 or 40. Number type 1
    // gives 1 or 3, type 2 gives 2 or 4, and anything else gives 0. For example, account type 40
    // with number type 2 gives 2, while account type 10 with number type 2 gives 4.
    if( 1 == numberType ){
      st = digital ? 1 : 3;
    }else if( 2 == numberType ){
      st = digital ? 2 : 4;
    }else{
      st = 0;
    }

    // The three characters at offset 4 are read as hexadecimal. A code that Currency doesn't know
    // falls back to DEFAULT, but non-hex text throws NumberFormatException.
    Currency currency = Currency.toCurrency( Integer.parseInt( decodeString( data, toffset+4, 3 ), 16 ) );
    if( null == currency ){
      currency = Currency.DEFAULT;
    }

    // The flag is true only when the byte at offset 7 equals 67. The amount is twelve decimal
    // digits starting at offset 8, so the record spans offsets 0 to 19.
    return new AccountRecord( accountType, currency, 67 == data[toffset+7], st, Long.parseLong( decodeString( data, toffset+8, 12 ) ) );
  }

  /**
   * Every Java platform must support UTF-8, so the catch is not reached in practice and the result
   * is not null.
   */
  private static String decodeString( final byte[] data, final int toffset, final int len ){
    String str = null;

    try{
      str = new String( data, toffset, len, "UTF-8" );
    }catch( final UnsupportedEncodingException uee ){
      // ignored
    }
    return str;
  }

  @Override
  public int getCode(){
    return code;
  }

  @Override
  public Currency getCurrency(){
    return currency;
  }

  @Override
  public boolean isFlagged(){
    return flagged;
  }

  @Override
  public long getAmount(){
    return amount;
  }

  @Override
  public int getStatus(){
    return status;
  }
}

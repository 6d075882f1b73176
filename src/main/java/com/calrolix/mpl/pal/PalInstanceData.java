/*
 * Reads a PAL applet instance's data in create and keeps it for the getters. create first parses
 * the key-info template in the clear; if that throws PalException or fails with status 0x6982, it
 * enables session encryption and parses again. It then reads further tags one at a time, using
 * defaults where optional reads fail. Last, it adjusts the VmaConfig bits from the passcode, the
 * access configuration and the 0x9F17 probe.
 */
package com.calrolix.mpl.pal;

import com.calrolix.core.card.DpaInfo;
import com.calrolix.mpl.applet.CapData;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.mpl.transaction.IuroData;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.Currency;

import java.io.UnsupportedEncodingException;

/**
 * Application Instance data wrapper. Grouped here is all the data that
 * a wallet may use.
 */
public class PalInstanceData
{
  /**
   * Fallback VMA configuration when the template has no VMA_CONTROL tag; byte 0 is 0x70, so
   * isExtendedMode, isBit5Set and isBit4Set are true while hasTimeout, hasSignature and
   * hasEncryption are false.
   */
  private static final byte[] defaultHeader = { 0x70, 0x00, 0x00, 0x00 };
  private static final byte[] zeroSixBytes = { 0, 0, 0, 0, 0, 0 };
  
  // Tags
  private static final int VMA_CONTROL = 0xDF06;  
  /**
   * parseTemplate matches these tags inside the key-info template; DATA_FLAGS, CURRENCY_FLAG,
   * CURRENCY_CODE, DATA_BLOCK, CHALLENGE and ACCESS_CONFIG are instead fetched one at a time with
   * readData.
   */
  private static final int PASSCODE_DATA = 0xDF21;

  private static final int APP_CONTROL = 0xDF11;
  private static final int DATA_BLOCK = 0x9F4F;
  private static final int CHALLENGE = 0xCF;
  private static final int CARDHOLDER_NAME = 0xDF02;
  private static final int CARD_NUMBER = 0xDF03;
  private static final int EXTRA_DATA = 0xDF04;

  private static final int APP_DATA = 0xDF31;
  
  private static final int IMAGE_URI = 0x5F45;

  private static final int DATA_FLAGS = 0x9F55;
  
  private static final int DPA_DPID = 0xDF05;
  private static final int DPA_DPNAME = 0x5F50;

  private static final int CURRENCY_FLAG = 0x9F57;
  private static final int CURRENCY_CODE = 0x9F51;

  private static final int ACCESS_CONFIG = 0x9F68;
  
  /* Instance Maintained Data */
  private String cardholderName;
  private String cardNumber;
  private byte[] extraData;
  private byte[] configBytes;
  private byte[] passcodeBytes;
  private VmaConfig vmaConfig;
  private AppDetails dpaData;
  private IuroData appInfo;
  private byte[] challenge;
  private byte[] currencyBytes;
  private Currency currency;
  
  private byte flags;
  
  private byte[] dataBlock;
  private CapData accessConfig;

  private boolean passcodeSupported;
  private int retryCount;

  private PalInstanceData()
  {
  }

  /**
   * Create a new instance of the PalInstanceData. 
   * 
   * @param connection used to read data from the applet.
   * @throws SeConnectionException 
   */
  public static PalInstanceData create( CardSession connection ) throws SeConnectionException
  {
		PalInstanceData me = null;

		me = new PalInstanceData();
		
		// Starts true so that a first parse ending in PalException still leads to the encrypted
		// retry; only a normal return clears it. Status 0x6982 also leaves it set, while any other
		// SeConnectionException goes to the caller.
		boolean unlock = true;
		try
		{
			me.parseTemplate( connection );
			unlock = false;
		}
    	catch( PalException e1 )
    	{
    		System.out.println( "LOKMPL: newPalInstanceData: exception getting unprotected data:" + e1.toString() );
    	}
    	catch(SeConnectionException e1)
    	{
    		if( 0x6982 == e1.getStatusWord() )
    			unlock = true;
    		else
    			throw e1;
    	}
		
		if( unlock ) {
			// Encryption stays enabled on the session for every later read; a failure of this
			// second parse is rethrown as SeConnectionException carrying only the cause's message.
			connection.setEncryptionEnabled( true );
			try {
				me.parseTemplate( connection );
			}
			catch( Exception e1 )
			{
				throw new SeConnectionException( null, e1.getMessage() );
			}
		}
		
		me.loadChallenge( connection );

		try {
			// Keeps only the first byte; a failed read or an empty value falls to the catch and
			// leaves flags at 0.
			me.flags = connection.readData( DATA_FLAGS )[ 0 ];
		} catch( Exception e1) {
			me.flags = 0;
		}
		
		me.loadCurrencyOverride( connection );

		try {		
			// Takes the first two bytes big-endian, e.g. 0x01 0x02 gives 258; any failure leaves
			// currency null.
			me.currency = Currency.toCurrency( ByteArray.getShortBE( connection.readData( CURRENCY_CODE ), 0 ) );
		} catch( Exception e1 ) {
			 /* ignore */
		}

	
		// Unlike the reads around it, a failure here is not caught and ends create.
		me.dataBlock = connection.readData( DATA_BLOCK );

		try 
		{
			me.retryCount = connection.readCardInfo();
		} 
		catch ( SeConnectionException e ) 
		{
			me.retryCount = 10;
		}
			
		// Without a VMA_CONTROL tag the default is used, and a passcode from the template then
		// sets the top bit of byte 1 via setLocked plus bit 0x04; both may be cleared again below.
		if( me.vmaConfig == null )
		{
			me.vmaConfig = new VmaConfig( defaultHeader );
			if( me.passcodeBytes != null )
			{
				me.vmaConfig.setLocked( true );
				me.vmaConfig.setByte1Bit2( true );
			}
		}
			
		// A failed ACCESS_CONFIG read propagates; if the access configuration requires a passcode
		// reset, bit 0x20 of byte 2 is set.
		me.accessConfig = new CapData( connection.readData( ACCESS_CONFIG ) );
		if ( !me.vmaConfig.isByte2Bit5Set() )
		{
			if (me.accessConfig.requiresPasscodeReset()) {
				me.vmaConfig.setByte2Bit5(true);
			}
		}


		// The value of tag 0x9F17 is discarded, because the read only probes for support. Status
		// 0x6a88 and any other SeConnectionException alike leave passcodeSupported false, its
		// default.
		try {
			connection.readData( 0x9F17 );
			me.passcodeSupported = true;
		}
		catch( SeConnectionException e2 )
		{
			if ( e2.getStatusWord() == 0x6a88 ) {
				me.passcodeSupported = false;
			}
		}
		
		// isPasscodeSupported is also true when the access configuration enables a passcode, so
		// the flags are reset only when neither source supports one.
		if( !me.isPasscodeSupported() )
		{
			if ( me.vmaConfig.isByte2Bit5Set() ) {
				System.out.println( "lokmpl perso conflict: passcode not supported but AAR requires passcode to be reset.");
			}
			me.vmaConfig.resetPasscodeFlags();
		}

		// No passcode, or one that ByteArray.arrayCompare matches to six zero bytes, clears the
		// top bit and bits 0x40, 0x10 and 0x04 of byte 1 and the top bit of byte 2, even if
		// VMA_CONTROL set them.
		if (me.passcodeBytes == null || ByteArray.arrayCompare(me.passcodeBytes, zeroSixBytes)) {
			me.vmaConfig.setLocked(false);
			me.vmaConfig.setByte1Bit2(false);
			me.vmaConfig.setByte1Bit6(false);
			me.vmaConfig.setByte1Bit4(false);
			me.vmaConfig.setPinBlocked(false);
		}

		
		return me;
  }

  /**
   * Decodes the first length bytes as UTF-8; the null return on UnsupportedEncodingException does
   * not occur, since every Java platform supports UTF-8.
   */
  private static String decodeString( byte[] inbytes, int length )
  {
	  String retval = null;
	  try
	  {
		  retval = new String( inbytes, 0, length, "UTF-8" );
	  }
	  catch( UnsupportedEncodingException e1 ) {}
	  return retval;
  }

  /**
   * Expects outer tag 0x77, then protected template BF5E, then a flat run of tag-length-value
   * items; known tags fill the fields and unknown ones are skipped. Lengths are one byte, or 0x81
   * then one byte, so at most 255. A null response, an SeConnectionException from getKeyInfoRetry,
   * or a zero outer or inner length returns with nothing set.
   */
  private void parseTemplate( CardSession connection ) throws PalException
  {
	  // Parse the key info.
		byte[] keyinfo;
		
		try {
			keyinfo = connection.getKeyInfoRetry();
			if (keyinfo == null)
				return;
		}
		catch (SeConnectionException e1) {
			return;
		}
		
		int base = 0, len, off;

		// outer template, tag 0x77
		if( keyinfo[ base ] != 0x77 ) throw new PalException( "Invalid response template returned." );
		
		len = keyinfo[ ++base ] & 0xff;
		if( 0x81 == len ) len = keyinfo[ ++base ] & 0xff;
		if( 0x00 == len ) return;
		
		// having gotten the length of the template, expect protected data.
		if( keyinfo[++base ] != (byte)0xbf || keyinfo[ ++base ] != 0x5e )
			throw new PalException( "InvalidProtected block template returned." );
		
		len = keyinfo[ ++base ] & 0xff;
		if( 0x81 == len ) len = keyinfo[ ++base ] & 0xff;
		if( 0x00 == len ) return;

		byte[] b;
		
		int end = ++base + len;
		
		while( base < end )
		{
			int tag, tlen;
			
			tag = keyinfo[ base++ ] & 0xff;
			// A first byte whose low five bits are all set takes one more byte, so 0xDF then 0x06
			// gives 0xDF06; longer tags are not read.
			if( 0x1f == (tag & 0x1f) )
			{
				tag = (tag << 8) + (keyinfo[ base++ ] & 0xff );
			}

			tlen = keyinfo[ base++ ] & 0xff;
			if( 0x81 == tlen ) tlen = keyinfo[ base++ ] & 0xff;
			if( 0x00 == tlen ) continue;

			len = tlen;
			off = base;
			b = new byte[ len ];
			System.arraycopy( keyinfo, off, b, 0, len );
			
			switch( tag )
			{

				case VMA_CONTROL:
					this.vmaConfig = new VmaConfig( b );
					break;

				case PASSCODE_DATA:
					this.passcodeBytes = b;
					break;

				case APP_CONTROL:
					this.configBytes = b;
					break;

				case APP_DATA:
					this.appInfo = new IuroData( b );
					break;
				
				case EXTRA_DATA:
					this.extraData = b;
					break;
					
				case CARDHOLDER_NAME:
					this.cardholderName = decodeString( b, b.length);
					break;
					
				case CARD_NUMBER:
					this.cardNumber = decodeString( b, b.length );
					// A four-character number is taken as the last digits and masked, e.g. 1234
					// becomes XXXX XXXX XXXX 1234.
					if ( this.cardNumber.length() == 4 ) {
						this.cardNumber = "XXXX XXXX XXXX " + this.cardNumber;
					}
					break;

				case DPA_DPID:
					if ( null == dpaData ) {
						dpaData = new AppDetails();
					}
					dpaData.setDpId( decodeString( b, b.length ) );
					break;

				case IMAGE_URI:
					if ( null == dpaData ) {
						dpaData = new AppDetails();
					}
					dpaData.setImageUri( decodeString( b, b.length ) );
					break;

				case DPA_DPNAME:
					if ( null == dpaData ) {
						dpaData = new AppDetails();
					}
					dpaData.setDpName( decodeString( b, b.length ) );
					break;

				default:
					break;
			}
			
			base += len;
		}
  }
	
  public String getCardholderName() { return cardholderName; }
  
  public void setAppInfo( IuroData info ) {
	  try {
		  appInfo = info;
	  } catch ( Exception ex ) {
		  /* ignore */
	  }
  }
  
  public void setVmaConfig( VmaConfig vmaConfig )
  {
	  try {
		  this.vmaConfig = vmaConfig;
	  } catch ( Exception ex ) {
		  /* ignore */
	  }
  }

  public String getCardNumber() { return cardNumber; }
  public void loadChallenge( CardSession connection ) {
	    try {
	      challenge = connection.readData( CHALLENGE );
	    } catch (SeConnectionException ex) {
	      // fall back to a zero challenge
	    	challenge = new byte[]{0,0,0,0,0,0,0,0,0,0};
	    }
	  }
  
  public int getRetryCount() { return retryCount; }
  public void loadCurrencyOverride( CardSession connection ) {
	    try {
		      currencyBytes = connection.readData( CURRENCY_FLAG );
		      Currency.enableEuroOverride( currencyBytes );
	    } catch (Exception ex) {
	      // ignore
	    }
  }
  
  public byte[] getDataBlock() { return dataBlock; }
  public Currency getCurrency() { return currency; }
  
  public byte[] getExtraData() { return extraData; }

  public byte[] getConfigBytes() { return configBytes; }
  public byte[] getPasscodeBytes() { return passcodeBytes; }

  public IuroData getAppInfo() { return appInfo; }
  public VmaConfig getVmaConfig() { return vmaConfig; }
  public CapData getAccessConfig() { return accessConfig; }
  
  public byte[] getChallenge() throws SeConnectionException { return challenge; }
  public byte[] getCurrencyBytes() throws SeConnectionException { return currencyBytes; }
  public DpaInfo getDpaData() { return dpaData; }

  public byte getFlags() { return flags; }

/**
 * Reads accessConfig; inside create it is called only after accessConfig is set.
 */
public boolean isPasscodeSupported() { return accessConfig.isPasscodeEnabled() || passcodeSupported; }
  
}

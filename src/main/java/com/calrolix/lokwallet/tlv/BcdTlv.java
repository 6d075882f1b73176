/*
 * Builds a TLV whose value is a decimal digit string packed as BCD, or is given as raw bytes.
 */
package com.calrolix.lokwallet.tlv;

import com.calrolix.utilities.Bcd;

public class BcdTlv extends Tlv {

	public BcdTlv(int tagValue,String text ) throws TlvException {
		_tag = tagValue ;
		if (_tag == 0) {
			throw new TlvException("The tag value is invalid - it cannot be 0");
		}
		if ((text!=null)&&(text.length()!=0)) {			
			for (int i=0; i<text.length(); i++) {
		        // A non-digit throws IllegalArgumentException, not TlvException.
		        if (Character.isDigit(text.charAt(i))==false) {
		            throw new IllegalArgumentException("String must be Binary Coded Decimal string (0..9).");
		        }
			}
			// Two digits per byte, rounding up: five digits give (5+1)>>1 = 3 bytes.
			_value = new byte[((text.length()+1)>>1)];
			Bcd.stringToBcd(text, _value, 0, false);
		}		
	}
	
	public BcdTlv(int tagValue, byte[] value) throws TlvException {
		super(tagValue,value);
	}
}

/*
 * Builds a TLV from text in the platform default charset; null or empty text leaves no value.
 */
package com.calrolix.lokwallet.tlv;

public class TextTlv extends Tlv {

	public TextTlv(int tagValue,String text ) throws TlvException {
		_tag = tagValue ;
		if (_tag == 0) {
			throw new TlvException("The tag value is invalid - it cannot be 0");
		}
		if ((text!=null)&&(text.length()>0)) {
			_value = text.getBytes();
		}		
	}

}

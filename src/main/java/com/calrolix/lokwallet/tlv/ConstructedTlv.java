/*
 * Builds a TLV whose value is the concatenated encodings of child TLVs, and can append further
 * children to that value later.
 */
package com.calrolix.lokwallet.tlv;

import com.calrolix.utilities.ByteArray;

import java.util.Arrays;
import java.util.Enumeration;

public class ConstructedTlv extends Tlv {

	/**
	 * Create a Tlv from a collection of Tlv children.
	 */
	public ConstructedTlv(int tagValue, Enumeration children)
			throws TlvException {
		this._tag = tagValue;
		if (this._tag == 0) {
			throw new TlvException(
					"The tag value is invalid - it cannot be 0");
		}
		if (children == null)
			throw new NullPointerException(
					"Need to provide an collection of TLVs.");
		
		// Grows as the children need.
		byte[] v = new byte[1024];
		int position = 0;
		while (children.hasMoreElements()) {
			Tlv t = (Tlv) children.nextElement();
			byte[] b = t.toBytes();
			if (position + b.length > v.length)
				v = Arrays.copyOf(v, 2 * (position + b.length));
			System.arraycopy(b, 0, v, position, b.length);
			position += b.length;
		}
		this._value = ByteArray.trimBuffer(v, position);
	}
		
	public void appendTlv(Tlv aTlv)
	{
		// Does nothing when there is no value. Otherwise a new array holds the old value followed
		// by the child's encoding.
		if( _value!=null) {
			byte[] newv = aTlv.toBytes();
			byte[] v = null;
			int pos = 0;
			int len = newv.length;
			if( _value != null )
				len += _value.length;
			v = new byte[len];
			if( _value != null ) {
				System.arraycopy(_value, 0, v, 0, _value.length);
				pos = _value.length;
			}
			System.arraycopy(newv, 0, v, pos, newv.length);
			_value = v;
		}
	}

}

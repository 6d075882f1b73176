package com.calrolix.lokwallet.tlv;

import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVBuilder;

/**
 * Base TLV with a non-zero tag. A null value encodes as the tag followed by a zero length byte.
 */
public class Tlv  {
	public static final int TAG_CARD_TEMPLATE = 0xe0;

	public static final int TAG_CARD_IDENTIFIER = 0xc1;

	public static final int TAG_ALTERNATE_IDENTIFIER = 0xc2;

	int _tag = 0;
	byte[] _value = null;

	public Tlv(){}
	
	public Tlv( int tagValue, byte[] value) throws TlvException
	{		
		_tag = tagValue ;
		// Tag 0 is rejected by every constructor that takes a tag.
		if (_tag == 0) {
			throw new TlvException("The tag value is invalid - it cannot be 0");
		}
		_value = value;
	}
	
	public byte[] toBytes()
	{
		// The encoding is written into a scratch buffer with room for the tag and length, and
		// trimmed to size.
		byte[] output = new byte[(_value == null ? 0 : _value.length) + 8];
		int len = 0;
		if (_value != null) {
			len = TLVBuilder.putTLV(_tag, _value, output, 0);
		}
		else
		{
			// Tag with a zero length byte.
			len = TLVBuilder.putTag(_tag, output, 0);
			output[len] = 0;
			len += 1;
		}
		return ByteArray.trimBuffer(output, len);
	}
	
	@Override
	public String toString() {
		// Subclasses base equality on this hex string.
		return ByteArray.bytesToHexString(this.toBytes(), "");
	}
}

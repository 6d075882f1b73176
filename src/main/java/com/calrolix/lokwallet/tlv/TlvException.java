/*
 * Checked exception for TLV building errors such as a zero tag.
 */
package com.calrolix.lokwallet.tlv;

public class TlvException extends Exception {

	private static final long serialVersionUID = 1L;

	TlvException()
	{
		super();
	}
	
	public TlvException(String msg)
	{
		super (msg);
	}	
}

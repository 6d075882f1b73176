/*
 * Encodes and decodes a card template TLV that wraps a card identifier, an optional body element
 * and further child elements. The public constructors and addChild build a template for toBytes,
 * which concatenates identifier, body and children and wraps them under the template tag. parse
 * rebuilds one from bytes, putting the first element after the identifier into the body and the
 * rest into the children. equals compares the resulting hex encodings.
 */
package com.calrolix.lokwallet.tlv;

import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TLVBuilder;

import java.util.Enumeration;
import java.util.Vector;

public final class CardTemplate extends Tlv {
	private CardIdentifier cardIdentifier = null;
	private Tlv body = null;
	private Vector children = new Vector();

	/**
	 * Used only by parse, which sets the tag and identifier itself.
	 */
	private CardTemplate()
	{
		super();
	}
	
	public CardTemplate(CardIdentifier cardIdentifier, Tlv body)
	{
		super();
		if( cardIdentifier==null ) {
			throw new NullPointerException("Need to provide a card identifier." );
		}
		_tag = Tlv.TAG_CARD_TEMPLATE;
		this.cardIdentifier = cardIdentifier;
		this.body = body;
	}	
	
	/**
	 * Every element must be a Tlv or the cast throws; the body stays null, so all elements are
	 * encoded as children.
	 */
	public CardTemplate(CardIdentifier cardIdentifier, Enumeration elements)
	{
		super();
		if( cardIdentifier==null ) {
			throw new NullPointerException("Need to provide a card identifier." );
		}
		_tag = Tlv.TAG_CARD_TEMPLATE;
		this.cardIdentifier = cardIdentifier;
		while( elements.hasMoreElements() ) {
			children.addElement((Tlv)elements.nextElement());
		}
	}

	/**
	 * Reads single-byte tags and lengths only, and takes the byte after the length as the
	 * identifier's tag without checking it. Example: E0 06 C1 01 05 80 01 07 at loc 0 gives tag
	 * E0, max 7, identifier 05, a body tagged 80 with value 07, and no children.
	 */
	public static CardTemplate parse(byte[] bytes, int loc)
	{
		// Create template.
		CardTemplate template = new CardTemplate();
		
		// Extract pieces.
		int pos = loc;
		
		{
			template._tag = (bytes[pos]&0xff);
			pos++;
		}
		
		int max;
		{
			int read = (bytes[pos]&0xff);
			pos++;
			// max is the index of the last content byte, not one past it.
			max = pos + read - 1;
		}
		{ // Card Identifier.
			pos++;
			int read = (bytes[pos]&0xff);
			pos++;
			byte[] cardId = new byte[read];
			System.arraycopy(bytes, pos, cardId, 0, read);
			pos = pos + read;
			template.cardIdentifier = new CardIdentifier(cardId);
			
			if( pos < max )
			{	
				{ // First body component.				
					int tag = (bytes[pos]&0xff);
					pos ++;
			
					int len = (bytes[pos]&0xff);
					pos ++;
					
					byte[] val = new byte[len];
           		 	System.arraycopy(bytes, pos, val, 0, len);
           		 	pos += len;
           		 	try {
              		 	template.body = new Tlv(tag, val);
           		 	} catch( TlvException te ) {} // A zero tag leaves the body unset.
				}			
 
				// Remaining pieces.
           		while(pos<max) {        		 
           			int tag = (bytes[pos]&0xff);
           			pos ++;
           			int len = (bytes[pos]&0xff);
           			pos ++;
           			byte[] val = new byte[len];
           		 	System.arraycopy(bytes, pos, val, 0, len);
           		 	pos += len;
           		 	try {
           		 		Tlv newTlv = new Tlv(tag, val);
           		 		template.children.addElement(newTlv);
           		 	}
           		 	catch( TlvException te ) {
           		 		// Entries with a zero tag are skipped.
           		 	}
           		 	
           		}
            }
		   	// Done.			
		}
         

		return template;
	}

	public final CardIdentifier getIdentifier()
	{
		return this.cardIdentifier;
	}	
	
	public final void addChild(Tlv newTlv)
	{
		children.addElement(newTlv);
	}
	
	@Override
	public final byte[] toBytes()
	{
		// Content longer than 256 bytes makes an arraycopy throw.
		byte[] buffer = new byte[256];
		int len = 0;

		// 1. the card identifier
		len = this.cardIdentifier.toBytes().length;
		System.arraycopy(this.cardIdentifier.toBytes(), 0, buffer, 0, len);
		if( body!=null ) {
			byte[] b = body.toBytes();
			System.arraycopy(b, 0, buffer, len, b.length);
			len = len + b.length;
		}
		//  add any other child objects
		if( !children.isEmpty() ) {	
			Enumeration e = children.elements();
			while( e.hasMoreElements() ) {
				Tlv t = (Tlv)e.nextElement();
				byte[] b = t.toBytes();
				System.arraycopy(b, 0, buffer, len, b.length);
				len = len + b.length;
			}
		}
		// 2. top level object wrapping the collected content
		byte[] output = new byte[len + 8];

		len = TLVBuilder.putTLV(_tag, buffer, 0, // source:tag, value, offset
				output, 0, len); // destination: buffer,offset; value length
		return ByteArray.trimBuffer(output, len);
	}	
	
	@Override
	public final boolean equals(Object o) {
		if ((o == null) || !(o instanceof CardTemplate)) {
			return false;
		}
		CardTemplate other = (CardTemplate) o;
		if (this.toString().equalsIgnoreCase(other.toString())) {
			return true;
		}
		return false;
	}	
	
}

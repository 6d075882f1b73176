/*
 * Holds a one-tag card identifier TLV, always tagged TAG_CARD_IDENTIFIER, and compares identifiers
 * by their hex encoding.
 */
package com.calrolix.lokwallet.tlv;

public final class CardIdentifier extends Tlv {
	public static final CardIdentifier CARD_IDENTIFIER = new CardIdentifier(
			Tlv.TAG_CARD_IDENTIFIER);

	/**
	 * Both constructors fix the tag, so the int passed here becomes the single value byte, while
	 * the tag stays TAG_CARD_IDENTIFIER.
	 */
	public static final CardIdentifier ALTERNATE_IDENTIFIER = new CardIdentifier(
			Tlv.TAG_ALTERNATE_IDENTIFIER);

	public CardIdentifier(int cardIdentifier)
	{
		_tag = Tlv.TAG_CARD_IDENTIFIER;
		_value = new byte[1];
		// Only the low eight bits of the int are kept.
		_value[0] = (byte) cardIdentifier;
	}

	public CardIdentifier(byte[] value)
	{
		_tag = Tlv.TAG_CARD_IDENTIFIER;
		_value = value;
	}
	
	public final String toHexString()
	{
		return toString();
	}
	
	@Override
	public final boolean equals(Object o) {
		if ((o == null) || !(o instanceof CardIdentifier)) {
			return false;
		}
		CardIdentifier other = (CardIdentifier) o;
		// Equal tag and value bytes give equal hex strings, whatever their case.
		if (this.toString().equalsIgnoreCase(other.toString())) {
			return true;
		}
		return false;
	}
			
}

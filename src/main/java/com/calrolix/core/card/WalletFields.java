/*
 * Read-only view of four wallet strings: title, number, expiry and label.
 */
package com.calrolix.core.card;

public interface WalletFields {
	String getTitle();
	String getNumber();
	String getExpiry();
	String getLabel();
}

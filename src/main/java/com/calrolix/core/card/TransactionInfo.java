/*
 * Read-only transaction view: string id, time, merchant and reference, plus an int status and a
 * Currency.
 */
package com.calrolix.core.card;

import com.calrolix.utilities.Currency;

public interface TransactionInfo {
	String getId();
	Currency getCurrency();
	int getStatus();
	String getTime();
	String getMerchant();
	String getReference();
}

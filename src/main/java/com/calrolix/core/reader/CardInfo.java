/*
 * Read-only card view: balance and limit as longs, expiry as a java.util.Date, plus currency,
 * kind, size, name, index and an enabled flag.
 */
package com.calrolix.core.reader;

import com.calrolix.utilities.Currency;

import java.util.Date;

public interface CardInfo {
	Currency getCurrency();
	Date getExpiry();
	long getBalance();
	long getLimit();
	int getKind();
	int getSize();
	String getName();
	boolean isEnabled();
	int getIndex();
}

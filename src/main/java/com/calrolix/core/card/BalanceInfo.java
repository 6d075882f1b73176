/*
 * Read-only balance view that exposes an amount as a long, with its decimal count, currency,
 * pending flag and sequence number given separately.
 */
package com.calrolix.core.card;

import com.calrolix.utilities.Currency;

public interface BalanceInfo {
	int getDecimals();
	Currency getCurrency();
	boolean isPending();
	long getAmount();
	int getSequence();
}

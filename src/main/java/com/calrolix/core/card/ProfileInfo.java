/*
 * Read-only profile view that bundles an id, label, default flag, level and revision with an array
 * of BalanceInfo entries.
 */
package com.calrolix.core.card;

public interface ProfileInfo {
	int getId();
	BalanceInfo[] getBalances();
	boolean isDefault();
	String getLabel();	
	int getLevel();
	int getRevision();
}

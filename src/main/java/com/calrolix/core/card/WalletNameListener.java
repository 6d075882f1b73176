/*
 * Single callback that passes a new name string; SmartCard.createCounter takes one of these.
 */
package com.calrolix.core.card;

public interface WalletNameListener {
	void onNameChanged(String name);
}

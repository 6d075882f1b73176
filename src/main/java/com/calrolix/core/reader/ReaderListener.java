/*
 * Callback set for reader events. The removed, inserted and detected callbacks pass the CardReader
 * with an int code, onStatusChanged passes previous and current values, and the rest pass a single
 * int.
 */
package com.calrolix.core.reader;

public interface ReaderListener {
	void onTimeout(int reason);
	void onEvent(int code);
	void onFault(int code);
	void onCardRemoved(CardReader reader, int code);
	void onCardInserted(CardReader reader, int code);
	void onCardDetected(CardReader reader, int code);
	void onStatusChanged(int previous, int current);
	void onError(int code);
	void onWarning(int code);
	void onFieldChange(int code);
}

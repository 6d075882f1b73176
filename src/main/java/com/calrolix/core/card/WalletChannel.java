/*
 * EventSink that also receives int event codes, either alone or paired with a boolean flag.
 */
package com.calrolix.core.card;

import com.calrolix.core.reader.EventSink;

public interface WalletChannel extends EventSink {
	void onEvent(int code);
	void onEventFlag(int code, boolean flag);
}

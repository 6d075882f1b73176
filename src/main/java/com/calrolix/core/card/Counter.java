/*
 * Contract for a counter whose limit and range can be set and which can be reset, each call able
 * to throw checked SessionException or unchecked card errors. setRange can also throw
 * ProtocolRuntimeException, and the three boolean queries declare nothing.
 */
package com.calrolix.core.card;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;

public interface Counter {
	boolean isActive();
	void setLimit(long value)
	throws CardRuntimeException, SessionException;
	void setRange(long min, long max)
	throws ProtocolRuntimeException,
		SessionException,
		CardRuntimeException;
	void reset()
	throws CardRuntimeException, SessionException;
	boolean isEnabled();
	boolean isFull();
}

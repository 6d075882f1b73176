/*
 * Base reader contract extended by SmartCard and ExtendedSession. connect takes an EventSink and
 * returns a SessionTimer. authenticate, beginSession, startTransaction and endTransaction declare
 * the checked SessionException. selectApplet declares IllegalStateException, while open, close,
 * isOpen, isActive, isReady and getStatusText declare nothing.
 */
package com.calrolix.core.reader;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;

public interface CardReader {
	
	SessionTimer connect(EventSink sink)
	throws ProtocolRuntimeException, CardRuntimeException;
	void open();
	void selectApplet(String name)
	throws IllegalArgumentException,
		IllegalStateException;
	void authenticate(String key, String code)
	throws IllegalArgumentException,
		CardRuntimeException,
		ProtocolRuntimeException,
		SessionException;
					
	void beginSession()
	throws SessionException,
		ProtocolRuntimeException;
	boolean isOpen();
	boolean isActive();
	void startTransaction() throws SessionException, ProtocolRuntimeException;
	void endTransaction() throws SessionException, ProtocolRuntimeException;
	boolean isReady();
	String getStatusText();
	boolean hasPendingData()
	throws ProtocolRuntimeException;
	void close();
}

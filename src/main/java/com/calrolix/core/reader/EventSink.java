/*
 * Receives a timeout in milliseconds and CardInfo handlers, one at a time or from an Enumeration.
 */
package com.calrolix.core.reader;

import java.util.Enumeration;

public interface EventSink {
	void setTimeout(long ms);
	void addHandler(CardInfo data);
	void addHandlers(Enumeration iterator);
}

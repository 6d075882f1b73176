/*
 * SessionTimer extended with an int range, getValue and getCount. setRange can throw
 * IllegalArgumentException or SessionException, and halt declares IllegalStateException.
 */
package com.calrolix.core.reader.ext;

import com.calrolix.core.SessionException;
import com.calrolix.core.reader.SessionTimer;

public interface ExtendedSettings extends SessionTimer {
	void setRange(int min, int max)
	throws IllegalArgumentException, SessionException;
	void halt() throws IllegalStateException;
	int getMinimum();
	int getMaximum();
	int getValue();
	int getCount();
}

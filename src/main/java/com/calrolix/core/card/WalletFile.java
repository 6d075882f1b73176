/*
 * SessionTimer extended with a PurseListener hook, an int mode and state flags. attachListener and
 * setMode can throw checked SessionException, and setMode also declares IllegalArgumentException.
 */
package com.calrolix.core.card;

import com.calrolix.core.SessionException;
import com.calrolix.core.reader.SessionTimer;

public interface WalletFile extends SessionTimer {
	void attachListener(PurseListener listener)
	throws SessionException;
	void setMode(int mode)
	throws IllegalArgumentException, SessionException;
	int getMode();
	boolean isSelected();
	boolean isLocked();
	boolean isReadOnly();
}

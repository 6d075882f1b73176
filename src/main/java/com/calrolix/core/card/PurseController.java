/*
 * Contract for a purse driven through PurseListener handles: adding one, setting or debiting an
 * amount, enabling it, and deleting its record. Each of these mutating calls declares checked
 * SessionException, and every one except deleteRecord also declares IllegalArgumentException. The
 * boolean queries, including hasFlag with its int index, declare no exceptions.
 */
package com.calrolix.core.card;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.SessionException;

public interface PurseController {
	void addListener(PurseListener listener)
	throws CardRuntimeException, IllegalArgumentException, SessionException;
	void setAmount(PurseListener listener, long amount)
	throws CardRuntimeException, IllegalArgumentException, SessionException;
	void setEnabledFor(boolean flag, PurseListener listener)
	throws CardRuntimeException, IllegalArgumentException, SessionException;
	boolean isPresent();
	boolean hasFlag(int index);
	void deleteRecord(PurseListener listener)
	throws CardRuntimeException, SessionException;
	void debitAmount(PurseListener listener, long amount)
	throws CardRuntimeException, IllegalArgumentException, SessionException;
	boolean isBusy();
	boolean isLocked();
	boolean isValid();
	boolean isEmpty();
}

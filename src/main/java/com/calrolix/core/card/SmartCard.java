/*
 * Extends CardReader with card-level operations. It can create a Counter tied to a
 * WalletNameListener, open a WalletFile over a WalletChannel, fetch the PurseController, and
 * format the store. It also exposes status objects and flags for power, selection and
 * authentication. Among these members only formatStore declares the checked SessionException, and
 * the queries declare only ProtocolRuntimeException.
 */
package com.calrolix.core.card;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.core.reader.CardReader;

public interface SmartCard extends CardReader {
	Counter createCounter(WalletNameListener listener)
	throws CardRuntimeException, ProtocolRuntimeException,
				IllegalArgumentException;
	WalletFile openSession(WalletChannel channel)
	throws ProtocolRuntimeException,
		CardRuntimeException;
    PurseController getRecordStore()
    throws CardRuntimeException, ProtocolRuntimeException;
	void formatStore()
	throws SessionException,
		ProtocolRuntimeException,
		CardRuntimeException;
	TransactionInfo getTimer()
	throws ProtocolRuntimeException;
	AccountIds getStatus()
	throws ProtocolRuntimeException;
	boolean isPowered()
	throws ProtocolRuntimeException;
	boolean isSelected()
	throws ProtocolRuntimeException;
	boolean isAuthenticated()
	throws ProtocolRuntimeException;
}

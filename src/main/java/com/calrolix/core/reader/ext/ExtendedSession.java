/*
 * CardReader extended with parallel extended operations. connectExtended takes an
 * ExtendedReaderListener and returns ExtendedSettings, just as connect returns a SessionTimer.
 * selectExtendedApplet, authenticateExtended and resetSession declare checked SessionException,
 * which selectApplet does not. getRecord returns a DataRecord and getExtendedVersion a string, and
 * both declare only unchecked exceptions.
 */
package com.calrolix.core.reader.ext;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.ProtocolRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.protocol.extended.data.DataRecord;
import com.calrolix.core.reader.CardReader;

public interface ExtendedSession extends CardReader {
	ExtendedSettings connectExtended(ExtendedReaderListener data)
	throws ProtocolRuntimeException, CardRuntimeException;
	void selectExtendedApplet(String name)
	throws ProtocolRuntimeException,
		CardRuntimeException,
		IllegalArgumentException,
		SessionException;
	void authenticateExtended(String key, String code)
	throws ProtocolRuntimeException,
		CardRuntimeException,
		IllegalArgumentException,
		SessionException;
	String getExtendedVersion() throws ProtocolRuntimeException;
	void resetSession()
	throws ProtocolRuntimeException,
		CardRuntimeException,
		SessionException;
	DataRecord getRecord()
	throws ProtocolRuntimeException,
		CardRuntimeException;
}

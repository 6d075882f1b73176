/*
 * ReaderListener extended with setCallback, which takes a DataRecord, and a no-argument
 * clearCallback.
 */
package com.calrolix.core.reader.ext;

import com.calrolix.protocol.extended.data.DataRecord;
import com.calrolix.core.reader.ReaderListener;

public interface ExtendedListener extends ReaderListener {
	void clearCallback();
	void setCallback(DataRecord data);
}

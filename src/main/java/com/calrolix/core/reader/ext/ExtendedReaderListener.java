/*
 * EventSink that also receives an int minimum and maximum when the range changes.
 */
package com.calrolix.core.reader.ext;

import com.calrolix.core.reader.EventSink;

public interface ExtendedReaderListener extends EventSink {
	void onRangeChanged(int min, int max);
}

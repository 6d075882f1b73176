/*
 * Record with an id, version, DataFields, primary and secondary slots, and validity and lock
 * flags.
 */
package com.calrolix.protocol.extended.data;

public interface DataRecord {
	int getId();
	int getVersion();
	DataFields getFields();
	DataSlot getPrimary();
	DataSlot getSecondary();
	boolean isValid();
	boolean isLocked();
}

package com.calrolix.protocol.extended.data;

/**
 * A primary or secondary slot of a DataRecord.
 */
public interface DataSlot {
}

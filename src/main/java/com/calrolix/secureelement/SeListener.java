/*
 * Receives the data retrieved when a contactless reader selects a registered AID.
 */
package com.calrolix.secureelement;

public interface SeListener
{
    public static final int CDI_TAG = 0x9F50;
    public static final int TRANSACTION_LOG_TAG = 0xA1;

    public void contactlessReaderDetected(byte[] retrievedData);
}

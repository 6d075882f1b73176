package com.telmerex.ble.BleLib.lib;

/**
 * Carries only a message; code that catches BleServiceException also catches this.
 */
public class BleStringException extends BleServiceException
{
    /**
     * This constructor sets the message that is later displayed.
     *
     * @param _detailMessage the details of the exception.
     */
    public BleStringException(final String _detailMessage)
    {
        super(_detailMessage);
    }
}

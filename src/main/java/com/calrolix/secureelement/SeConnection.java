package com.calrolix.secureelement;

/**
 * Interface to a secure element. Command APDUs are exchanged with applets on the SE, each
 * addressed by its application identifier (AID) over its own channel.
 * @see SeListener#contactlessReaderDetected(byte[])
 */
public interface SeConnection
{
    /** Number of retries when opening a channel. */
    public static final int AUTO_RETRY_COUNT = 8;

    /** Delay in milliseconds between retries when opening a channel. */
    public static final int AUTO_RETRY_PERIOD = 250;

    /**
     * Close channel previously opened with the indicated AID.
     * @param  aid the AID of the open channel to close
     * @throws SeConnectionException
     */
    public void close(String aid) throws SeConnectionException;

    /**
     * Deregister the SeListener implementation for the (already registered) indicated AID.
     * @param aid the registered AID
     */
    public void deregisterListener(String aid);

    /**
     * Enable or disable the contactless interface of the SE.
     * @param enabled Whether the contactless interface should be enabled.
     * @throws SeConnectionException
     */
    public void enableContactlessInterface(boolean enabled) throws SeConnectionException;

    /**
     * Open a channel for the specified application identifier (AID).
     * @param aid the application to open a channel to
     * @throws SeConnectionException
     */
    public void open(String aid) throws SeConnectionException;

    /**
     * Register a SeListener to be called when a contactless reader selects the indicated AID.
     */
    public void registerListener(String aid, SeListener listener);

    /**
     * Release the resources of the SE.
     */
    public void release();

    /**
     * Sends a command APDU (ISO/IEC 7816-4) to the applet with the indicated AID.
     * @exception SeConnectionException if an error occurs during command exchange.
     * @return the response of the SE. The last two bytes are the status word.
     */
    public byte[] exchange(String aid, byte[] command) throws SeConnectionException;

    /**
     * Get the response that was received from the card when the channel with the specified
     * application identifier (AID) was opened.
     * <p>For example, the card's response to the SELECT command.</p>
     * @return the response or <code>null</code> if not available
     */
    byte[] getSelectResponse(String aid);

    /**
     * Type of SE being used by this connection.
     * @return one of the SeConnectionTypes constants
     */
    public int getType();

    /**
     * @return whether this SE connection supports waking up on an SE event.
     * @see SeConnection#isCallingBackSupported()
     */
    public boolean isWakeupOnEventSupported();

    /**
     * @return whether this SE connection supports calling back registered listeners.
     * @see SeConnection#isWakeupOnEventSupported()
     */
    public boolean isCallingBackSupported();

}

package com.calrolix.lokplatform.persistence;

/**
 * Thrown by the methods in the {@link PersistentStore} class when errors occur.
 *
 * <p>You should check the <tt>Throwable.getMessage()</tt> String returned from the {@link PersistentStoreException} object
 * for details of the problem.</p>
 * <p><em>Example</em></p>
 * <pre>
 * try
 * {
 *     PersistentStore store = Platform.getInstance().getPersistentStore();
 *     Enumeration records = store.loadRecords(tableName);
 * }
 * catch (PersistentStoreException ex)
 * {
 *     System.err.println(ex.getMessage());
 * }
 * </pre>
 */
public class PersistentStoreException extends Exception
{
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Construct a new instance of <tt>PersistentStoreException</tt> with no detailed
     * error message.
     */
    PersistentStoreException()
    {
    }

    /**
     * Construct a new instance of <tt>PersistentStoreException</tt> with the detail
     * error message specified.
     *
     * @param message detail error message
     */
    public PersistentStoreException(final String message)
    {
        super(message);
    }
}

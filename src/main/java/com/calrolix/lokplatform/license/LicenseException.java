package com.calrolix.lokplatform.license;

/**
 * <p>Thrown by the methods in the {@link License} class when errors occur.</p>
 * <p>You should check the <tt>Throwable.getMessage()</tt> String returned from the <tt>LicenseException</tt> object 
 * for details of the problem:</p>
 * <p>Example:</p>
 * <pre>
 * try
 * {
 *     License.initialise(...);
 * }
 * catch (LicenseException ex)
 * {
 *     System.err.println(ex.getMessage());
 * }
 * </pre>
 */
public class LicenseException  
        extends RuntimeException
{
    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
    /**
     * Construct a new instance of <tt>LicenseException</tt> with no detailed
     * error message.
     */
    public LicenseException() 
    {
    }

    /**
     * Construct a new instance of <tt>LicenseException</tt> with the detail
     * error message specified.
     * 
     * @param message detail error message
     */
    public LicenseException(final String message)
    {
        super(message);
    }

}

/*
 * Unchecked exception that carries, besides its message, the failing command APDU, a reason code
 * from the REASON_ and SECURITY_EXCEPTION constants, an optional status word and an optional root
 * throwable. Each constructor sets only what it is given, so reason stays REASON_UNEXPECTED,
 * statusWord 0 and apdu null unless supplied.
 */
package com.calrolix.secureelement;

public class SeConnectionException extends RuntimeException
{
    public static final byte REASON_CRITIAL = 0;
    public static final byte REASON_SE_NOT_PRESENT = 1;
    public static final byte REASON_APPLET_NOT_PRESENT = 2;
    public static final byte REASON_APPLET_BUSY = 3;
    public static final byte REASON_UNEXPECTED = 4;
    public static final byte SECURITY_EXCEPTION = 5;
    private static final long serialVersionUID = 1L;
    private byte[] apdu;
    private byte reason = REASON_UNEXPECTED;
    private Throwable throwable;
    private int statusWord;

    /**
     * Copies the wrapped throwable's message, so a null throwable fails here; the throwable is
     * kept in its own field and is not passed to the superclass as the cause.
     */
    public SeConnectionException(Throwable throwable)
    {
        super(throwable.getMessage());
        this.throwable = throwable;
    }

    public SeConnectionException(byte[] apdu, String message)
    {
        super(message);
        this.apdu = apdu;
    }

    public SeConnectionException(byte[] apdu, String message, byte reason)
    {
        super(message);
        this.reason = reason;
        this.apdu = apdu;
    }

    public SeConnectionException(byte[] apdu, String message, int statusWord)
    {
        super(message);
        this.statusWord = statusWord;
        this.apdu = apdu;
    }

    public SeConnectionException(byte[] apdu, String message, int statusWord, byte reason)
    {
        super(message);
        this.reason = reason;
        this.statusWord = statusWord;
        this.apdu = apdu;
    }

    /**
     * The command APDU that resulted in this exception.
     */
    public byte[] getCommandApdu()
    {
        return apdu;
    }

    /**
     * For a list of possible reasons, see REASON_ constants above.
     */
    public byte getReason()
    {
        return reason;
    }

    /**
     * The root exception that caused this exception, if any.
     */
    public Throwable getThrowable()
    {
        return throwable;
    }

    /**
     * Returns 0 unless a constructor taking a status word was used.
     */
    public int getStatusWord()
    {
        return statusWord;
    }

}

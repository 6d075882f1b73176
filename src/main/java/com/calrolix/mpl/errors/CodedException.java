package com.calrolix.mpl.errors;

/** Base class for exceptions that have a code associated with them. */
public class CodedException extends Exception{
private static final long serialVersionUID = 1L;
/** Error code. */
private int code = 0;
/** Sets the error code. Returns this to support chaining.
 * @param newCode The code for this exception.
 * @return This object. */
public CodedException setCode(final int newCode)
{
	// Returns this, for example throw new CodedException().setCode(5). The code stays 0 if never
	// set.
	code = newCode;
	return this;
}
/** Gets the error code.
 * @return The code for this exception. */
public int getCode(){return code;}public String toString(){return "" + "\n" + super.toString();}}

/*
 * Checked exception carrying only a message; parseTemplate throws it for malformed templates.
 */
package com.calrolix.mpl.pal;

/**
 * PAL specific exceptions
 */
public class PalException extends Exception
{
	private static final long	serialVersionUID	= -459995089816632634L;

	public PalException( String name ) {
		super( name );
	}

}

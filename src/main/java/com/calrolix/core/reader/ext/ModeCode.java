/*
 * Three int mode constants, zero to two, with no behavior attached.
 */
package com.calrolix.core.reader.ext;

public final class ModeCode {

	public static final int 
        MODE_ZERO = 0,
       
        MODE_ONE = 1, 

        MODE_TWO    = 2; 
}

/*
 * Three int status constants, zero to two; the class is final and holds no behavior.
 */
package com.calrolix.core;

public final class StatusCode {
	public static final int STATUS_ZERO	= 0,
		STATUS_ONE	= 1,

		STATUS_TWO = 2;

}

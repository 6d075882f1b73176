/*
 * Three int state constants, zero to two, with no behavior attached.
 */
package com.calrolix.core.card;

public final class PurseStates {
	public static final int STATE_ZERO = 0;
	public static final int STATE_ONE	= 1;
	public static final int STATE_TWO	= 2;
}

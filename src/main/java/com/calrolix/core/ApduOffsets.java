/*
 * Holds int offset constants that rise from BASE at 0 to LIMIT at 72; nothing here reads or checks
 * them.
 */
package com.calrolix.core;

public final class ApduOffsets {

    public static final int BASE   =  0;
    public static final int FIRST  = 10;
	public static final int SECOND = 20;
	public static final int THIRD  = 28;
	public static final int FOURTH = 30;
	public static final int FIFTH  = 40;
	public static final int LIMIT  = 72;
}

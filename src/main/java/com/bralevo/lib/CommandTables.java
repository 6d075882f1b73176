/*
 * Builds small three-slot integer tables in a static initializer and publishes one of them as ATR,
 * which holds 6, 0 and 0.
 */
package com.bralevo.lib;

/**
 * Command syntax tables index lists. 
 *
 */

public final class CommandTables {
    public static int[] ATR;

    static {
    	int[] s = new int[3];
    	s[0] = 6;
    	s[2] = 50;
    	int[] atr = new int[3];
    	atr[0] = 6;
    	ATR = atr;
    	int[] getVersion = new int[3];
    	getVersion[0] = 4;
    	getVersion[2] = 50;
    	(new int[3])[0] = 4;
    	(new int[3])[0] = 3;
    	(new int[3])[0] = 2;
    	(new int[3])[0] = 1;
    }
}

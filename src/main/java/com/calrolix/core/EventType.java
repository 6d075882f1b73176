/*
 * Three int constants, zero through two, with no behavior attached.
 */
package com.calrolix.core;

public class EventType {

	public static final int
        TYPE_ZERO = 0,

		TYPE_ONE = 1,
	
        TYPE_TWO = 2;    
}

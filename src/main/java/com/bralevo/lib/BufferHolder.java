package com.bralevo.lib;

/**
 * Buffer composed of a StringBuffer
 *
 */

public final class BufferHolder {
	/**
	 * Starts empty, not null, so callers can append straight away.
	 */
	StringBuffer buffer = new StringBuffer("");
}

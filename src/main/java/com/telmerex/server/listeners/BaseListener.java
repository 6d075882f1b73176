package com.telmerex.server.listeners;

/**
 * Failure callback shared by every server listener: the status code and its description.
 */
public interface BaseListener {
	public void fail(int code, String description);
}

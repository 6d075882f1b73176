/*
 * start, pause and resume can throw checked SessionException; setDelay takes milliseconds and
 * declares no exceptions.
 */
package com.calrolix.core.reader;

import com.calrolix.core.SessionException;

public interface SessionTimer {
	void start() throws SessionException;
	void setDelay(long ms);
	void pause() throws SessionException;
	void resume() throws SessionException;
}

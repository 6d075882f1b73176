/*
 * Keeps the communicator's poll running: each run gives it a new Handler on the current thread and
 * reposts pollRunnable one second later.
 */
package com.telmerex.bleplugin;

import android.os.Handler;

final class PollTask implements Runnable {
	
	private BleCommunicator communicator;
	
	PollTask(BleCommunicator communicator) {
		this.communicator = communicator;
	}
	
	@Override
	public final void run() {
		this.communicator.handler = new Handler();
		this.communicator.handler.postDelayed(this.communicator.pollRunnable, 1000L);
	}
}

/*
 * Checks that releasing an AsyncRequestQueue reference drops a task still waiting behind a running
 * one.
 */
package com.calrolix.utilities.async;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AsyncRequestQueueTest {

	@Test
	public void releaseDropsThePendingTask() throws Exception{
		final AtomicInteger pendingRuns = new AtomicInteger();
		// Repeating 500 times gives many chances for a race between release and the queue's worker
		// to show.
		for(int i = 0; i < 500; i++){
			final CountDownLatch started = new CountDownLatch(1);
			final CountDownLatch terminated = new CountDownLatch(1);
			AsyncRequestQueue queue = AsyncRequestQueue.claimReference();
			// This task blocks in start until terminate is called, so it is still running when the
			// second task is queued.
			queue.schedule(new AsyncRequestTask(){
				public void start(){
					started.countDown();
					try{
						terminated.await();
					}catch(InterruptedException e){
					}
				}

				public void terminate(){
					terminated.countDown();
				}
			});
			// Waiting for start ensures the second task is pending, not running, when the
			// reference is released.
			started.await();
			queue.schedule(new AsyncRequestTask(){
				public void start(){
					pendingRuns.incrementAndGet();
				}

				public void terminate(){
				}
			});
			queue.releaseReference();
		}
		// No pending task's start ran in any round.
		assertEquals(0, pendingRuns.get());
	}
}

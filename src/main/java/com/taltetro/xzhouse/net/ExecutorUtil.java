/*
 * Lazily creates one shared cached thread pool on the first getInstance call and hands it out
 * until closeExecutor shuts it down and clears it. The next getInstance call then builds a fresh
 * pool.
 */
package com.taltetro.xzhouse.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtil 
{
	private static ExecutorService executorService =  null;
	
	public static ExecutorService getInstance()
	{
		if(executorService==null)
		{
			executorService = Executors.newCachedThreadPool();
		}
		return executorService;
	}
	
	public static void closeExecutor()
	{
		if(executorService!=null)
		{
			// shutdown lets tasks already submitted finish but rejects new ones, which is why the
			// reference is dropped right after.
			executorService.shutdown();
			executorService = null;
		}
	}
}

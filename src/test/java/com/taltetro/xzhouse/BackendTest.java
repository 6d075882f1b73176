package com.taltetro.xzhouse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltetro.xzhouse.backend.LockBackend;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.TimerUtil;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Base of the app's tests: the backend stand-in on this machine, the user 101 signed in. */
public abstract class BackendTest
{
	protected LockBackend backend;

	@Before
	public void startBackend()
	{
		backend = LockBackend.startForApp();
		Constants.appid = "101";
		Constants.username = "13800138000";
	}

	@After
	public void stopBackend()
	{
		TimerUtil.stopTimer();
		backend.stop();
	}

	/** Runs the main looper (its clock too) until the background tasks' answers make this true. */
	protected static void waitUntil(BooleanSupplier done)
	{
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			if (i == 250)
			{
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}

/*
 * Runs a one-second countdown from 120 and posts each remaining value to a Handler, then 0 at the
 * end. stopTimer cancels it early.
 */
package com.taltetro.xzhouse.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtil 
{
	/**
	 * Shared countdown value. Both finishing and stopTimer reset it to 120, so the next start
	 * begins there.
	 */
	public static int time = 120;
	private static Timer timer = null;
	
	public static void startTimer(final Handler handler)
	{
		timer = new Timer();
		timer.schedule(new TimerTask() 
		{
			
			@Override
			public void run() 
			{
				// For example, the first tick runs at once and moves 120 to 119, sending 119. The
				// 120th tick reaches 0, which sends 0 and cancels the timer.
				time--;
				if(time == 0)
				{
					TimerUtil.time = 120;
					handler.sendEmptyMessage(0);
					timer.cancel();
				}
				else
				{
					handler.sendEmptyMessage(time);
				}				
			}
		}, 0, 1000);
	}
	
	public static void stopTimer()
	{
		if(timer!=null)
		{
			TimerUtil.time = 120;
			timer.cancel();
			timer = null;
		}
	}
}

/*
 * start() posts a repeater that runs the tick and then posts itself again 500 ms later, so the
 * first tick comes one full interval after start(). stop() clears the flag and removes the pending
 * post, which ends the chain.
 */
package com.melvilia.dupahit;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every 500 ms between start() and stop(). A second start() while
 * running changes nothing.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	
	private final Runnable repeater = new Runnable()
	{
		@Override
		public final void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};
	
	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}
	
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(repeater, INTERVAL_MILLIS);
		}
	}
	
	public void stop()
	{
		running = false;
		handler.removeCallbacks(repeater);
	}
}

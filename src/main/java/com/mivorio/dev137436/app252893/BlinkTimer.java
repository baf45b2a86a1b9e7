package com.mivorio.dev137436.app252893;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public final class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposts itself every 500 ms until stop removes it.
			handler.postDelayed(this, 500);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		// A second start while running is ignored, so one loop runs.
		if (!running) {
			running = true;
			// The first tick comes 500 ms after start, not at once.
			handler.postDelayed(loop, 500);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}

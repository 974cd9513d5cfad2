package com.soltevo.moha_lasquale;

import android.os.Handler;

/**
 * Runs a tick every half second on the main thread between start() and stop().
 */
public class BlinkController {
	private static final long PERIOD_MILLIS = 500L;
	private final Handler handler = new Handler();
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}

package com.mivorio.dev130378.app175220;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread over and over, from start() until stop(). */
public class Blinker {

	/** Time between two ticks; two ticks make one blink. */
	static final long INTERVAL_MILLIS = 500L;

	/**
	 * Bound to the main looper, so ticks run on the UI thread whatever thread builds the blinker.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// the tick may have stopped the blinker
			if (running) {
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};
	private boolean running;

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks; does nothing while they already run. */
	public void start() {
		if (!running) {
			// Set before posting, so a second start() adds no second chain of ticks.
			running = true;
			handler.postDelayed(repeat, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}

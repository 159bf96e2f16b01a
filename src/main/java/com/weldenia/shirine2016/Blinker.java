package com.weldenia.shirine2016;

import android.os.Handler;
import android.os.Looper;

/** Runs the given runnable on the main thread every half second from start() until stop(). */
final class Blinker implements Runnable {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	Blinker(Runnable blink) {
		this.blink = blink;
	}

	void start() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		blink.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}

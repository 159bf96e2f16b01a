/*
 * Wraps an activity and an intent as a Runnable, so the launch happens only when whatever holds it
 * calls run.
 */
package com.weldenia.shirine2016;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts its intent from its activity when run.
 */
final class IntentLauncher implements Runnable {

	private final Activity activity;
	private final Intent intent;

	IntentLauncher(final Activity activity, final Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public final void run() {
		activity.startActivity(intent);
	}
}

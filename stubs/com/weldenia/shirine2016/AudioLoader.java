// Stand-in for the analytics and ad hooks each screen calls through its lifecycle (analytics and
// ads are not part of this build): the hooks do nothing, and run runs what it is given.
package com.weldenia.shirine2016;

import android.app.Activity;
import android.widget.LinearLayout;

final class AudioLoader {

	private AudioLoader() {
	}

	static void attach(final Activity activity, final LinearLayout layout) {
	}

	static void onStart(final Activity activity) {
	}

	static void onResume(final Activity activity) {
	}

	static void onPause(final Activity activity) {
	}

	static void onStop(final Activity activity) {
	}

	static void onDestroy(final Activity activity) {
	}

	static void onRestart() {
	}

	static void onBackPressed(final Activity activity) {
	}

	static void prepare() {
	}

	static void run(final Activity activity, final Runnable runnable) {
		runnable.run();
	}
}

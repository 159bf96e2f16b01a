package com.weldenia.shirine2016;

import android.app.Activity;

/**
 * Called by every album screen at the end of onCreate. Nothing in the code says what it sets up
 * there, so it sets up nothing.
 */
final class ViewHelper {

	static void setup(Activity activity) {
	}
}

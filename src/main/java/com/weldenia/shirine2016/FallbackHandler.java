package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;

/**
 * Picks the next network of the chain when the current one has no ad.
 */
interface FallbackHandler {

	void resetFallbackIndex();

	void showNextFallback(Activity activity, View parent);
}

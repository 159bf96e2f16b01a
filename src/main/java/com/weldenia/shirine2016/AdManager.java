package com.weldenia.shirine2016;

/**
 * Holds the app's interstitial while it loads and shows. The ad service is not part of this
 * build, so nothing follows a close or a load result.
 */
final class AdManager implements AdCallback {

	Object interstitial;

	void onClosed() {
	}

	void onLoadFinished() {
	}

	void onLoadFailed() {
	}
}

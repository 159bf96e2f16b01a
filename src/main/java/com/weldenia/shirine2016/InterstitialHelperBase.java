package com.weldenia.shirine2016;

import android.content.Context;

/**
 * Records the audio paused for an interstitial, so that its close can resume it.
 */
class InterstitialHelperBase {

	static Context pendingContext;

	static boolean audioPaused;

	static AudioItem pendingAudioItem;

	static boolean resumeAudio;

	/** Takes the recorded pause as handled; the pending item stays for the caller to resume. */
	static void updatePendingAudio(final Context context) {
		audioPaused = false;
	}
}

package com.weldenia.shirine2016;

import android.app.Activity;

/** The player type the screens ask AudioService for; streaming is the only one there is. */
final class PodcastPreferences {

	static PlayerType getPlayerType(Activity activity) {
		return PlayerType.STREAM;
	}
}

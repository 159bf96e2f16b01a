package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {
	
	final Audio84220 owner;
	
	SeekBarListenerAlt(Audio84220 paramOwner) {
		this.owner = paramOwner;
	}
	
	public final void onProgressChanged(SeekBar paramSeekBar,
										int paramInt,
										boolean paramBoolean) {
		// Only changes made by the user act here; setProgress calls from the progress updater are
		// ignored.
		if (!paramBoolean) return;
		if (owner.audioService == null) return;

		// The service seeks only when it is playing this playlist, but the time label always
		// follows the thumb.
		if (owner.isPlayingThisPlaylist()) {
			owner.audioService.seekTo(paramInt);
		}
		owner.setTimeCurrent(Audio84220.formatTime(paramInt));
	}

	public final void onStartTrackingTouch(SeekBar paramSeekBar) {
	}

	public final void onStopTrackingTouch(SeekBar paramSeekBar) {
	}
}

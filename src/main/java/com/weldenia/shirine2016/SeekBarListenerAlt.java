/*
 * Handles only user-made changes while audioService is bound. It seeks only when
 * isPlayingThisPlaylist holds, yet always shows the dragged position through formatTime. The empty
 * touch callbacks mean seeking follows every progress step.
 */
package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListenerAlt implements SeekBar.OnSeekBarChangeListener {
	
	final Audio84220 owner;
	
	SeekBarListenerAlt(Audio84220 owner) {
		this.owner = owner;
	}
	
	public final void onProgressChanged(SeekBar seekBar,
										int progress,
										boolean fromUser) {
		if (!fromUser) return;
		if (owner.audioService == null) return;

		if (owner.isPlayingThisPlaylist()) {
			owner.audioService.seekTo(progress);
		}
		owner.setTimeCurrent(Audio84220.formatTime(progress));
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}

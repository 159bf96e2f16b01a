/*
 * Reacts only to user drags while a service is bound. It seeks the service when isPlayingPlaylist
 * holds and always shows the dragged position in the time label. Touch start and stop do nothing,
 * so seeking follows every progress step.
 */
package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
	
	final Audio84219 owner;
	
	SeekBarListener4(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void onProgressChanged(SeekBar seekBar,
										int progress,
										boolean fromUser) {
		if (!fromUser) return;
		if (owner.service == null) return;

		if (owner.isPlayingPlaylist()) {
			owner.service.seekTo(progress);
		}
		owner.setCurrentTime(TimeFormatter.format(progress));
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}

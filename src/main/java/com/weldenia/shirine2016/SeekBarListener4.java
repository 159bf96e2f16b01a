package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
	
	final Audio84219 owner;
	
	SeekBarListener4(Audio84219 paramOwner) {
		this.owner = paramOwner;
	}
	
	public final void onProgressChanged(SeekBar paramSeekBar,
										int paramInt,
										boolean paramBoolean) {
		// Only changes made by the user act here; setProgress calls from the progress updater are
		// ignored.
		if (!paramBoolean) return;
		if (owner.service == null) return;

		// The service seeks only when it is playing this activity's playlist, but the time label
		// always follows the thumb.
		if (owner.isPlayingPlaylist()) {
			owner.service.seekTo(paramInt);
		}
		owner.setCurrentTime(TimeFormatter.format(paramInt));
	}

	public final void onStartTrackingTouch(SeekBar paramSeekBar) {
	}

	public final void onStopTrackingTouch(SeekBar paramSeekBar) {
	}
}

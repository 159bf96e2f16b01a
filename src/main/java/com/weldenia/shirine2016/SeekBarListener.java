/*
 * Passes user drags of the seek bar to Audio84213: it seeks the service only while a playlist is
 * playing, and updates the shown current time for each user change while the service is set.
 */
package com.weldenia.shirine2016;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		
	final Audio84213 audio;
	
	SeekBarListener(final Audio84213 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			
		// Progress set from code is ignored, so moving the bar programmatically does not trigger a
		// seek.
		if (fromUser && audio.audioService != null) {
			
			if (audio.isPlaylistPlaying()) {
				audio.audioService.seekTo(progress);
			}
			
			audio.setTimeCurrent(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {
		// Do nothing
	}
	
	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// Do nothing
	}
}

package com.weldenia.shirine2016;

/**
 * Switches audio to item and loadedTrack, replacing dialog 3 with dialog 2. showingTrackInfo is
 * set before dialog 2 is shown.
 */
final class AudioSwitchTask implements Runnable {
	
	final Audio84213 audio;
	final AudioItem item;
	final LoadResult loadedTrack;
	
	AudioSwitchTask(final Audio84213 audio, final AudioItem item, final LoadResult loadedTrack) {
		this.audio = audio;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.setStreamTrackInfo(item, loadedTrack);
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		
		audio.setTrackTitle(item.getTitle());
	}
}

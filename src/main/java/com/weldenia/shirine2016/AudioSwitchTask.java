package com.weldenia.shirine2016;

/**
 * Switches audio to item and loadedTrack, replacing dialog 3 with dialog 2. trackStarted is set
 * before dialog 2 is shown.
 */
final class AudioSwitchTask implements Runnable {
	
	final Audio84213 audio;
	final AudioItem item;
	final LoadedTrack loadedTrack;
	
	AudioSwitchTask(final Audio84213 audio, final AudioItem item, final LoadedTrack loadedTrack) {
		this.audio = audio;
		this.item = item;
		this.loadedTrack = loadedTrack;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio84213.access$3200(audio, item, loadedTrack);
		
		Audio84213.access$4600(audio);
		
		audio.trackStarted = true;
		
		audio.showDialog(2);
		
		Audio84213.access$4100(audio, item.getTitle());
	}
}

/*
 * Connects Audio84213 to the playback service once it binds: it stores the service, marks the
 * activity as bound, refreshes the seek bar and starts the time blinker if playback is paused. It
 * then reconciles playlists. A matching non-empty service playlist replaces the activity's, while
 * an empty or missing one is replaced by the activity's, and auto-play is passed on in both cases.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
		
	final Audio84213 audio;
	
	AudioServiceConnection(final Audio84213 audio) {
		this.audio = audio;
	}

	/**
	 * @warning This is run on the main thread.
	 */
	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service) {
		
		// The binder must be a LocalBinder; any other type throws ClassCastException here.
		final LocalBinder serviceBinder = (LocalBinder) service;
		audio.audioService = (AudioService) serviceBinder.getService();
		
		audio.bound = true;
		
		audio.updateSeekBar();
		
		if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
			audio.timeBlinker.start();
		}
		
		if (audio.playlist != null && audio.audioService != null) {
			
			Playlist playlist;
			playlist = audio.audioService.getPlaylist();
			
			// A non-empty service playlist that is not the same as the activity's is left alone,
			// and no playlist is sent in either direction.
			if (playlist != null && playlist.size() != 0) {
				if (audio.playlist.isSameAs(playlist)) {
					audio.playlist = playlist;
					
					audio.audioService.notifyPlaylistChanged();
					audio.audioService.setAutoPlay(Audio84213.autoPlay);
					
					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// Send Audio's playlist
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.notifyPlaylistChanged();
				audio.audioService.setAutoPlay(Audio84213.autoPlay);	
			}
			
			if (audio.needsRefresh) {
				audio.updateList(audio.getListView());
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		// Only the bound flag is cleared; audioService keeps its last reference.
		audio.bound = false;
	}
}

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
		
		audio.serviceBound = true;
		
		audio.refreshFromService();
	
		Audio84213.access$4000();
		
		if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
			Audio84213.access$6800(audio);
		}
		
		if (audio.currentPlaylist != null && audio.audioService != null) {
			
			Playlist playlist;
			playlist = audio.audioService.getPlaylist();
			
			// If the service holds a non-empty playlist, it is adopted only when it matches
			// currentPlaylist; a different one is left untouched. An empty or null service
			// playlist is replaced with Audio's own.
			if (playlist != null && playlist.size() != 0) {
				if (audio.currentPlaylist.isSameAs(playlist)) {
					// The service's instance replaces the local one, so both refer to the same
					// object.
					audio.currentPlaylist = playlist;
					
					audio.audioService.refresh();
					audio.audioService.selectItem(Audio84213.access$4800());
					Audio84213.access$4800();
					
					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			} else {
				// Send Audio's playlist
				audio.audioService.setPlaylist(audio.currentPlaylist);
				audio.audioService.refresh();
				audio.audioService.selectItem(Audio84213.access$4800());	
			}
			
			Audio84213.access$4800();

			// Saved state is restored only after the playlist has been reconciled with the
			// service.
			if (audio.restorePending) {
				Audio84213.access$7600(audio);
				Audio84213.access$7700(audio);
			}
		}
		
		Audio84213.access$7100(audio);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceBound = false;
	}
}

/*
 * On connect, stores the AudioService from the LocalBinder in Audio84220, sets serviceConnected,
 * calls refreshControls and starts time blinking when the service is paused, then reconciles
 * playlists. If the service holds no playlist or an empty one, it receives the owner's along with
 * the autoPlay setting. If isSamePlaylist matches, the owner takes the service's instance and the
 * adapter is pointed at it; otherwise neither side changes. Disconnect only clears
 * serviceConnected.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
	
	final Audio84220 owner;
	
	AudioServiceConnectionAlt(Audio84220 owner) {
		this.owner = owner;
	}
	
	public final void onServiceConnected(ComponentName name,
										 IBinder service) {
		owner.audioService = (AudioService) ((LocalBinder) service).getService();				// Get service;
        owner.serviceConnected = true;														// Mark binding;
        owner.refreshControls();
        
        if (owner.audioService.getState() == PlaybackState.Paused) {
            Audio84220.startTimeBlinking(owner);													// Handle pause state;
        }

        if (owner.playlist != null && owner.audioService != null) {

            Playlist playlist = owner.audioService.getPlaylist();							// Queries service for current playlist;
            if (playlist == null || playlist.size() == 0) {								// Initialize service with activity playlist;
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.notifyPlaylistChanged();
                owner.audioService.setAutoPlay(Audio84220.autoPlay);
            } else if (owner.playlist.isSamePlaylist(playlist)) {							// Synchronize activity playlist with the service's;
                owner.playlist = playlist;
                owner.audioService.notifyPlaylistChanged();
                owner.audioService.setAutoPlay(Audio84220.autoPlay);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }

            // The pendingSync refresh runs only when the owner already had a playlist, whichever
            // reconciliation branch was taken.
            if (owner.pendingSync) {
                owner.refreshList(owner.getListView());
            }

        }
	}

	public final void onServiceDisconnected(ComponentName name) {
		owner.serviceConnected = false;
	}
}

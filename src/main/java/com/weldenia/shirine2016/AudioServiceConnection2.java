/*
 * Binding callback for Audio84219's audio service. On connect it stores the AudioService taken
 * from the LocalBinder, marks the owner bound, calls updateSeekBar and starts the time blinker if
 * playback is paused, then reconciles playlists. A missing or empty service playlist is replaced
 * by the owner's. A matching one is adopted by the owner and its list adapter. A different
 * non-empty one leaves both sides as they are. Disconnect only clears isBound and keeps the
 * service reference.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
	
	final Audio84219 owner;
	
	AudioServiceConnection2(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void onServiceConnected(ComponentName name,
										 IBinder service) {
		owner.service = (AudioService) ((LocalBinder) service).getService();				// Get service;
        owner.isBound = true;														// Mark binding;
        owner.updateSeekBar();
        
        if (owner.service.getState() == PlaybackState.Paused) {
            owner.timeBlinker.start();													// Handle pause state;
        }

        if (owner.playlist != null && owner.service != null) {

            Playlist playlist = owner.service.getPlaylist();							// Queries service for current playlist;
            if (playlist == null || playlist.size() == 0) {								// Initialize service with activity playlist;
                owner.service.setPlaylist(owner.playlist);
                owner.service.notifyPlaylistChanged();
                owner.service.setAutoPlay(Audio84219.autoPlay);
            } else if (owner.playlist.isSamePlaylist(playlist)) {							// Synchronize activity playlist with the service's;
                // From here on, owner, service and adapter share the service's Playlist instance.
                owner.playlist = playlist;
                owner.service.notifyPlaylistChanged();
                owner.service.setAutoPlay(Audio84219.autoPlay);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }


            if (owner.needsSync) {
                owner.refreshList(owner.getListView());
            }

        }
	}

	public final void onServiceDisconnected(ComponentName name) {
		owner.isBound = false;
	}
}

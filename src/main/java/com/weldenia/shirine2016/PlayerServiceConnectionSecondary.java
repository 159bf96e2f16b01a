/*
 * Does the same work as PlayerServiceConnection2. Connecting stores the AudioService, updates the
 * seek bar, blinks the time display when paused, and either hands the player's playlist to an
 * empty service or adopts the service's matching playlist. Disconnecting only drops
 * serviceConnected, and audioService keeps its last reference.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionSecondary implements ServiceConnection {
    private final Audio84215 player;

    PlayerServiceConnectionSecondary(Audio84215 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.player.audioService = (AudioService) ((LocalBinder) service).getService();
        this.player.serviceConnected = true;
        this.player.updateSeekBar();
        if (this.player.audioService.getState() == PlaybackState.Paused) {
            this.player.timeBlinker.start();
        }
        if (this.player.playlist != null && this.player.audioService != null) {
            Playlist playlist = this.player.audioService.getPlaylist();
            // A null or empty service playlist is replaced by the player's list, and autoplay is
            // passed along.
            if (playlist == null || playlist.size() == 0) {
                this.player.audioService.setPlaylist(this.player.playlist);
                this.player.audioService.notifyPlaylistChanged();
                this.player.audioService.setAutoPlay(Audio84215.autoPlay);
            } else if (this.player.playlist.matches(playlist)) {
                this.player.playlist = playlist;
                this.player.audioService.notifyPlaylistChanged();
                this.player.audioService.setAutoPlay(Audio84215.autoPlay);
                PlaylistAdapter adapter = (PlaylistAdapter) this.player.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The pending scroll is honoured even when the playlists did not match.
            if (this.player.pendingScroll) {
                this.player.updateList(this.player.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.player.serviceConnected = false;
    }
}

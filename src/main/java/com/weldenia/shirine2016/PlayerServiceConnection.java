/*
 * Handles binding to the AudioService. On connect it stores the service, sets bound, refreshes the
 * seek bar and starts timeBlinker if playback is paused. It then reconciles playlists: a non-empty
 * service list that matches the activity's list replaces the activity's list and the adapter's
 * list, while a null or empty service list is replaced by the activity's list. Finally it rebuilds
 * the list view if needsRefresh is set.
 */
package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio84213 activity;
    
    PlayerServiceConnection(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = ((AudioService) ((LocalBinder) binder).getService());
        activity.bound = true;
        // Runs before playlist reconciliation, so the seek bar reflects the service's state even
        // when the lists differ.
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.timeBlinker.start();
        }

        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist serviceList = activity.audioService.getPlaylist();
            boolean serviceMatch = false;
            if ((serviceList != null) && (serviceList.getCount() != 0)) {
                // If the lists do not match, nothing more is changed: neither side's playlist is
                // replaced and autoPlay is not pushed.
                serviceMatch = activity.playlist.matches(serviceList);
                if (serviceMatch) {
                    // Both sides now hold the same Playlist object, so any change made through one
                    // is visible through the other.
                    activity.playlist = serviceList;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setAutoPlay(Audio84213.autoPlay);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            } else {
                // The service had no tracks, so it takes the activity's list and the static
                // autoPlay setting.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio84213.autoPlay);
            }
            // needsRefresh is checked only after the playlists are settled, so updateList sees the
            // final list.
            if (activity.needsRefresh) {
                activity.updateList(activity.getListView());
            }
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only bound changes; the service field keeps its last value.
        activity.bound = false;
    }
}

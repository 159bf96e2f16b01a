/*
 * On connecting, stores the playback service on the activity, refreshes the controls and starts
 * the time blink if the service is paused. It then sorts out which playlist both sides use: a
 * service with no playlist takes the activity's, and otherwise the activity may adopt the
 * service's. A pending sync then refreshes the list view. Disconnecting only clears
 * serviceConnected.
 */
package com.weldenia.shirine2016;

final class PlaybackServiceConnection implements android.content.ServiceConnection {
    PlaybackServiceConnection(Audio84220 activity) {
        this.activity = activity;
    }

    final Audio84220 activity;

    @Override
    public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
        // The binder must be a LocalBinder, or this cast throws ClassCastException.
        activity.audioService = (AudioService) ((com.weldenia.shirine2016.LocalBinder) service)
                .getService();
        activity.serviceConnected = true;
        activity.refreshControls();
        if (activity.audioService.getState() == PlaybackState.Paused) {
            Audio84220.startTimeBlinking(activity);
        }
        // Hand the activity's playlist to the service, or take over the service's one
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService
                    .getPlaylist();
            // A null or empty service playlist counts as free, so the activity's playlist is
            // installed and the service is told of the change.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setAutoPlay(Audio84220.autoPlay);
            } else {
                // Only a service playlist of this album replaces the activity's, and the adapter is
                // switched to it; another album's playlist is left to play.
                if (activity.playlist.isSamePlaylist(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setAutoPlay(
                            Audio84220.autoPlay);
                    PlaylistAdapter lStore = (PlaylistAdapter) activity
                            .getListAdapter();
                    if (lStore != null) {
                        lStore.setPlaylist(playlist);
                    }
                }
            }
            // The list refresh runs after the playlist choice above, so it sees the playlist the
            // activity ends up with.
            if (activity.pendingSync) {
                activity.refreshList(activity.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(
            android.content.ComponentName name) {
        // audioService keeps its last value; only the flag changes.
        activity.serviceConnected = false;
    }
}

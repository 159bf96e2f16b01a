package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio84220$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio84220 activity;

    public Audio84220$PlaylistManagerReceiver(Audio84220 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean syncWithServicePlaylist = false;
        String action = intent.getAction();
        if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_LOADED" .equals(action)) {
            // Computed before activity.playlist is replaced, so the service is compared with the
            // old playlist.
            syncWithServicePlaylist = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // The stored modes are applied to the loaded playlist, so the user's choice wins over
            // whatever the file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio84220_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                Audio84220.syncServicePlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                Audio84220.updateModeIndicators(activity);
                activity.savePlaylist();
                // A service that had no playlist, or the old one, switches to the loaded playlist.
                if (syncWithServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.refreshControls();
                if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        Audio84220.startTimeBlinking(activity);
                    }
                }
            }
        } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" .equals(action)) {
            // If no saved playlist could be loaded, it falls back to expanding from resources.
            activity.expandPlaylist();
        } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            syncWithServicePlaylist = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio84220_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                Audio84220.syncServicePlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                Audio84220.updateModeIndicators(activity);
                if (syncWithServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.weldenia.shirine2016.Audio84220.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra
                    ("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                PlaylistStatus status;
                try {
                    // An unknown status name is ignored. Only ERROR_EXPANDING hides the spinner.
                    status = PlaylistStatus.valueOf(statusText);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

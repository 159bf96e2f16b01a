package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Adopts a playlist the manager has loaded or expanded, applies the saved order and repeat mode,
 * and syncs it with the service.
 */
public class Audio84215$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio84215 activity;

    public Audio84215$PlaylistManagerReceiver(Audio84215 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old list.
            // A service with no playlist counts as the same one, and no service counts as
            // different.
            boolean samePlaylist = (activity.audioService == null ? false : activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlayOrder();
            Playlist serviceList = Audio84215_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null) {
                activity.playlist = serviceList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Mode and order are set first, so the service receives the playlist with them.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateList(activity.getListView());
                activity.updatePlayOrderIcon(activity.getPlayOrder());
                activity.updateRepeatIcon(activity.getRepeatMode());

                // Save the newly loaded list, so it will be available the next time
                // the activity starts.
                activity.savePlaylist();
                // The service gets the new list when it had none or was playing the old one.
                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
                activity.updateSeekBar();
                // Resumes the blinking time when the service is paused on this playlist.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.blinkController != null) {
                        activity.blinkController.start();
                    }
                }
            }
        } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so expand it again.
            activity.expandPlaylist();
        } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Computed against the old list before it is replaced, as in the loaded case.
            boolean samePlaylist = (activity.audioService == null ? false : activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlayOrder();
            Playlist serviceList = Audio84215_PlaylistManager.getCurrentPlaylist();
            if (serviceList != null) {
                activity.playlist = serviceList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);

                activity.updateList(activity.getListView());
                activity.updatePlayOrderIcon(activity.getPlayOrder());
                activity.updateRepeatIcon(activity.getRepeatMode());

                if (samePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.reset();
                }
            }
            // Hides the spinner whether or not an expanded playlist came back.
            activity.hideRefreshProgress();
        } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.weldenia.shirine2016.Audio84215.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");
            if (status != null) {
                // STATUS must name a PlaylistStatus. Only ERROR_EXPANDING changes anything, by hiding
                // the spinner.
                PlaylistStatus error = PlaylistStatus.valueOf(status);
                switch (error) {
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

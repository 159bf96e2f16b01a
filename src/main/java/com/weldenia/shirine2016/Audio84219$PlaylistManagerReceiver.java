package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED install the manager's current playlist. NOT_LOADED starts an expand. An
 * expanding error hides the spinner.
 */
public class Audio84219$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio84219 activity;

	public Audio84219$PlaylistManagerReceiver(Audio84219 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean playlistWasPlaying = true;

		String action = intent.getAction();

		if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// && binds tighter than ||, so a bound service with no playlist still counts as
			// playing. A null service clears the flag, so the later calls on service see it
			// non-null.
			if (activity.service == null || activity.service.getPlaylist() != null
					&& !activity.service.getPlaylist().isSamePlaylist(activity.playlist)) {
				playlistWasPlaying = false;
			}

			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder order = activity.getPlayOrder();
			Playlist newPlaylist = Audio84219_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				// The stored modes override the ones the loaded playlist carried.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(order);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlayOrder());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				// Save playlist
				activity.savePlaylist();

				if (playlistWasPlaying) {
					activity.service.setPlaylist(activity.playlist);
					activity.service.notifyPlaylistChanged();
				}

				activity.updateSeekBar();
				PlaybackState playerState = null;

				if (activity.service != null && activity.isPlayingPlaylist()) {
					playerState = activity.service.getState();

					if (playerState == PlaybackState.Paused) {
						if (activity.controls != null) {
							activity.controls.startBlinking();
						}
					}
				}
			}
		} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Same handover as for LOADED, but without saving, and the spinner is hidden
			// afterwards.
			if (activity.service == null || activity.service.getPlaylist() != null
					&& !activity.service.getPlaylist().isSamePlaylist(activity.playlist)) {
				playlistWasPlaying = false;
			}

			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder order = activity.getPlayOrder();
			Playlist newPlaylist = Audio84219_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(order);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlayOrder());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (playlistWasPlaying) {
					activity.service.setPlaylist(activity.playlist);
					activity.service.notifyPlaylistChanged();
				}
			}

			activity.hideProgressIndicator();
		} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing.
		} else if ("com.weldenia.shirine2016.Audio84219.PlaylistManager.broadcast.ERROR".equals(action)) {
			String error = intent
					.getStringExtra("com.weldenia.shirine2016.PlaylistManager.extra.STATUS");

			if (error != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(error);

				switch (status) {
				case ERROR_EXPANDING:
					activity.hideProgressIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
}

package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies player broadcasts to the controls; all of them are ignored unless the service is playing
 * this activity's playlist.
 */
public class Audio84219$AudioServiceReceiver extends BroadcastReceiver {
	final Audio84219 activity;

	public Audio84219$AudioServiceReceiver(Audio84219 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.weldenia.shirine2016.extra.STATE");
				int type = intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a missing or unknown value makes
				// valueOf throw.
				PlaybackState playerState = PlaybackState.valueOf(state);

				switch (playerState) {
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);

					if (activity.controls != null && activity.timeCurrent != null) {
						activity.controls.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}

					break;
				case Preparing:
					if (activity.service != null) {
						activity.setTrackTitle(activity.service.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					if (activity.controls != null && activity.timeCurrent != null) {
						activity.controls.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					break;
				// Paused makes the time display blink; the other states stop blinking and keep it
				// visible.
				case Paused:
					activity.updatePlayPauseButtons(false);

					if (activity.controls != null) {
						activity.controls.startBlinking();
					}

					break;
				case Stopped:
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);

					if (activity.controls != null && activity.timeCurrent != null) {
						activity.controls.stopBlinking();
						activity.timeCurrent.setVisibility(View.VISIBLE);
					}

					// On stop, the title is cleared unless it already shows the no_track text.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				default:
					break;
				}

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. While stopped, any other shown title is replaced by
				// empty text.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.service != null) {
						if (activity.service.getState() == PlaybackState.Stopped) {
							if (activity.statusText != null
									&& !activity.statusText.equals(activity
											.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}

				activity.setTrackTitle(text);
			} else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");

				if (error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}
}

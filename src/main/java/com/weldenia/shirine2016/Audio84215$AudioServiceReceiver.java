package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Applies AudioService broadcasts to the activity's controls. Everything is ignored while the
 * service holds a different playlist.
 */
public class Audio84215$AudioServiceReceiver extends BroadcastReceiver {

    final Audio84215 activity;

    public Audio84215$AudioServiceReceiver(Audio84215 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Don't update the UI if the service isn't playing this playlist.
        if (activity.isPlayingThisPlaylist()) {
            // The STATE extra must name a PlaybackState. Enum.valueOf throws NullPointerException
            // for null and IllegalArgumentException for other strings.
            if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.weldenia.shirine2016.extra.STATE");
                intent.getIntExtra("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                PlaybackState playerState = PlaybackState.valueOf(state);
                switch (playerState) {
                    // Shows the pause button and resets the time to 0:00 before playback begins.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getTrackTitle());
                        }
                        activity.updatePlayButtons(true);
                        if (activity.blinkController != null && activity.currentTimeView != null) {
                            activity.blinkController.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayButtons(true);
                        if (activity.blinkController != null && activity.currentTimeView != null) {
                            activity.blinkController.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused makes the current time blink.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.blinkController != null) {
                            activity.blinkController.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        if (activity.blinkController != null && activity.currentTimeView != null) {
                            activity.blinkController.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows no_track.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Redraws the rows after every state change so they reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0. It uses the same units as the seek bar's
                    // max, which comes from getDuration.
                    int seekPos = intent.getIntExtra("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPos);
                    activity.setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the latest Now Playing text, or the "no track" text when it is
                // empty. When the service is stopped and a track title is shown, clear it.
                String nowPlaying = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // The activity shows an empty title instead of a stale one.
                    nowPlaying = "";
                }
                activity.setTrackTitle(nowPlaying);
            } else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    activity.setTrackTitle(errMsg);
                }
            }
        }
    }

}

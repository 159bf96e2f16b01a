package com.weldenia.shirine2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio84220$AudioServiceReceiver extends BroadcastReceiver {

    final Audio84220 activity;

    public Audio84220$AudioServiceReceiver(Audio84220 activity) {
        this.activity = activity;
    }

    /**
     * A missing or unknown state name gives null, so the broadcast is ignored instead of throwing.
     */
    private static PlaybackState parseState(String stateText) {
        if (stateText == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(stateText);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is dropped unless the service is playing this activity's playlist, so
        // other playback never drives these controls.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.weldenia.shirine2016.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra
                        ("com.weldenia.shirine2016.extra.STATE");
                PlaybackState state;
                intent.getIntExtra
                        ("com.weldenia.shirine2016.extra.PLAYER_TYPE", 0);
                state = parseState(stateText);
                if (state == null) {
                    return;
                }
                // Preparing shows pause and resets the time to 0:00. Stopped resets the seek bar
                // and blanks any title other than no_track. Playing refreshes every control.
                // Paused starts the time blinking.
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        Audio84220.stopTimeBlinking(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        Audio84220.resetSeekBar(activity);
                        activity.updatePlayPauseButtons(false);
                        Audio84220.stopTimeBlinking(activity);
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.refreshControls();
                        activity.updatePlayPauseButtons(true);
                        Audio84220.stopTimeBlinking(activity);
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        Audio84220.startTimeBlinking(activity);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every recognized state, so the list follows the player.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.weldenia.shirine2016.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra
                            ("com.weldenia.shirine2016.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(Audio84220.formatTime
                            (position));
                }
            } else if ("com.weldenia.shirine2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.weldenia.shirine2016.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a real title is
                // blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getState() == PlaybackState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.weldenia.shirine2016.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reported through state changes.
            } else if ("com.weldenia.shirine2016.broadcast.ERROR".equals(action)) {
                // get the error message
                String errorMessage = intent.getStringExtra
                        ("com.weldenia.shirine2016.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}

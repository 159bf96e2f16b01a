package com.weldenia.shirine2016;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound player service and reconciles its playlist with the activity's.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio84213 activity;
    
    PlayerServiceConnection(Audio84213 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.service = ((AudioService) ((LocalBinder) binder).getService());
        activity.serviceBound = true;
        activity.onServiceBound();
        Audio84213.refreshControls();
        // A service found paused on connect has its paused state restored in the activity.
        if (activity.service.getState() == PlaybackState.Paused) {
            Audio84213.restorePausedState(activity);
        }

        if ((activity.playlist != null) && (activity.service != null)) {
            Playlist serviceList = activity.service.getPlaylist();
            boolean serviceMatch = false;
            // A matching non-empty service playlist replaces the activity's, so activity, adapter
            // and service share one instance.
            if ((serviceList != null) && (serviceList.getCount() != 0)) {
                serviceMatch = activity.playlist.matches(serviceList);
                if (serviceMatch) {
                    activity.playlist = serviceList;
                    activity.service.syncPlaylist();
                    activity.service.setPlayMode(Audio84213.getPlayMode());
                    Audio84213.getPlayMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            } else {
                // A null or empty service playlist is replaced with the activity's own.
                activity.service.setPlaylist(activity.playlist);
                activity.service.syncPlaylist();
                activity.service.setPlayMode(Audio84213.getPlayMode());
            }
            Audio84213.getPlayMode();
            // Resume runs only when requested and the activity has a playlist.
            if (activity.resumeRequested) {
                Audio84213.resumeTrack(activity);
                Audio84213.resumeCache(activity);
            }
        }
        Audio84213.updateUi(activity);
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only serviceBound changes; the service field keeps its last value.
        activity.serviceBound = false;
    }
}

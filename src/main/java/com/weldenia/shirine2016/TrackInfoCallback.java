package com.weldenia.shirine2016;

/**
 * Copies track info into the activity's fields, closes dialog 3 and opens dialog 2.
 */
final class TrackInfoCallback implements TrackInfoCallback2 {
    final Audio84213 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio84213.dismissLoading(activity);
        activity.trackName = item.getTitle();
        // With null info, artist, album and genre become empty strings, never null.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.getArtist();
            activity.trackAlbum = trackInfo.getAlbum();
            activity.trackGenre = trackInfo.getGenre();
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackDuration = "";
        activity.trackPath = item.getPath();
        Audio84213.prepareTrackView(activity);
        // ClearFlagOnCancel and ClearFlagOnClick set this flag back to false.
        activity.dialogShowing = true;
        Audio84213.resetTrackFields(activity);
        activity.showDialog(2);
    }
}

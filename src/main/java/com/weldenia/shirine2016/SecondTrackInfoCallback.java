package com.weldenia.shirine2016;

/**
 * Fills the activity's track fields from the loaded info, then swaps dialog 3 for dialog 2.
 */
final class SecondTrackInfoCallback implements MetadataCallback2 {
    final Audio84213 activity;
    final AudioItem item;
    
    SecondTrackInfoCallback(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio84213.dismissLoading(activity);
        activity.trackName = item.getTitle();
        // Null info leaves artist, album and genre as empty strings rather than null.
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
        // SecondClearFlagOnCancel and SecondClearFlagOnClick reset this flag to false.
        activity.dialogShowing = true;
        Audio84213.resetTrackFields(activity);
        activity.showDialog(2);
    }
}

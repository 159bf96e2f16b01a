/*
 * Metadata callback for one item. It closes dialog 3, fills the activity's track-info fields from
 * the item and the loaded TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.weldenia.shirine2016;

final class TrackInfoCallback implements MetadataCallback2 {
    final Audio84213 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // A null trackInfo still opens the dialog, with empty artist, album and year instead of
        // values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is always blank here; title and description always come from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        // The pending item is cleared after the fields are filled but before showDialog(2).
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}

/*
 * When metadata arrives for an item, removes dialog 3 and clears infoTask and pendingItem. It
 * fills the trackInfo fields from the item's title and description, plus the metadata's artist,
 * album and year, or blanks for those three when the metadata is null. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.weldenia.shirine2016;

final class SecondaryTrackInfoCallback implements MetadataCallback2 {
    SecondaryTrackInfoCallback(Audio84220 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio84220 activity;

    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo metadata) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}

/*
 * Shows track details from the item alone. It removes dialog 3 and clears the pending task and
 * item, then sets showingTrackInfo and shows dialog 2.
 */
package com.weldenia.shirine2016;

final class ShowTrackRunnable implements Runnable {
    final Audio84213 activity;
    final AudioItem item;

    ShowTrackRunnable(Audio84213 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // Artist, album, year and shoutcast are set to empty strings, not null, because the item
        // itself holds no such data.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

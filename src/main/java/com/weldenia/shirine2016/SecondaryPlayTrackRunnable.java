/*
 * Removes dialog 3, clears infoTask and pendingItem, and sets the trackInfo fields to the item's
 * title and description with blank artist, album, year and shoutcast. It then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.weldenia.shirine2016;

final class SecondaryPlayTrackRunnable implements Runnable {
    SecondaryPlayTrackRunnable(Audio84220 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio84220 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

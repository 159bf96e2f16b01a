package com.weldenia.shirine2016;

/**
 * Shows dialog 2 with only the item's title and source. Artist, album, year and shoutcast stay
 * empty.
 */
final class SecondaryPlayTrackRunnable implements Runnable {
    SecondaryPlayTrackRunnable(Audio84221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio84221 activity;

    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio84221.clearTrackInfo(activity);
        // Here updateTrackDialog runs before the fields are filled, while the metadata callback
        // calls it after.
        Audio84221.updateTrackDialog(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        Audio84221.updateTrackViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

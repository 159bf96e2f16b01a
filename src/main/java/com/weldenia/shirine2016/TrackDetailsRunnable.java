/*
 * Shows track details from the item alone. It closes dialog 3 and clears the info task and pending
 * item, sets title and description from the item and blanks year, artist, album and shoutcast. It
 * then sets showingTrackInfo and opens dialog 2, so no value from an earlier track carries over.
 */
package com.weldenia.shirine2016;

final class TrackDetailsRunnable implements Runnable {
    final Audio84215 player;
    final AudioItem item;

    TrackDetailsRunnable(Audio84215 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.infoTask = null;
        this.player.pendingItem = null;
        this.player.trackTitle = this.item.getTitle();
        this.player.trackYear = "";
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackShoutcast = "";
        this.player.trackDescription = this.item.getDescription();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}

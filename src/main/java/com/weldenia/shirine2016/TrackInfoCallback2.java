package com.weldenia.shirine2016;

final class TrackInfoCallback2 implements MetadataCallback2 {
    final AudioItem item;
    final Audio84215 player;

    TrackInfoCallback2(Audio84215 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        // A null result blanks year, artist and album, so values from an earlier track never
        // carry over; trackShoutcast is always cleared.
        this.player.removeDialog(3);
        this.player.infoTask = null;
        this.player.trackTitle = this.item.getTitle();
        if (result != null) {
            this.player.trackYear = result.getYear();
            this.player.trackArtist = result.getArtist();
            this.player.trackAlbum = result.getAlbum();
        } else {
            this.player.trackYear = "";
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
        }
        this.player.trackShoutcast = "";
        // All fields are assigned, and showingTrackInfo set, before showDialog(2) is called.
        this.player.trackDescription = this.item.getDescription();
        this.player.showingTrackInfo = true;
        this.player.pendingItem = null;
        this.player.showDialog(2);
    }
}

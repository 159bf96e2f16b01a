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
        // A null result blanks title, artist and album, so values from an earlier track never
        // carry over; metadataExtra is always cleared.
        this.player.removeDialog(3);
        Audio84215.access$5000(this.player);
        this.player.trackTitle = this.item.getTitle();
        if (result != null) {
            this.player.metadataTitle = result.getTitle();
            this.player.trackArtist = result.getArtist();
            this.player.trackAlbum = result.getAlbum();
        } else {
            this.player.metadataTitle = "";
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
        }
        this.player.trackShoutcast = "";
        // All fields are assigned, and dialogShowing set, before showDialog(2) is called.
        this.player.itemUrl = this.item.getUrl();
        Audio84215.access$4600(this.player);
        this.player.showingTrackInfo = true;
        Audio84215.access$5300(this.player);
        this.player.showDialog(2);
    }
}

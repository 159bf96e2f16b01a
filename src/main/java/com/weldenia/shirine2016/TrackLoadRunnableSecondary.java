package com.weldenia.shirine2016;

final class TrackLoadRunnableSecondary implements Runnable {
    final LoadResult loadedTrack;
    final AudioItem item;
    final Audio84215 player;

    TrackLoadRunnableSecondary(Audio84215 player, AudioItem item, LoadResult loadedTrack) {
        this.player = player;
        this.item = item;
        this.loadedTrack = loadedTrack;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens; showingTrackInfo is set first so the dismiss
        // listeners can clear it.
        this.player.removeDialog(3);
        this.player.setTrackInfo(this.item, this.loadedTrack);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
        this.player.setTrackTitle(this.item.getKey());
    }
}

package com.weldenia.shirine2016;

final class PlaybackListener implements LoadCallback {
    final Audio84215 player;
    final AudioItem item;

    PlaybackListener(Audio84215 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadedTrack) {
        // Hands the load result, together with the item it was loaded for, back to the activity.
        this.player.postTrackInfo(this.item, loadedTrack);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the failing url; any other code leaves lastBadHtml as it
        // was.
        switch (code) {
            case -3:
            case -1:
                this.player.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}

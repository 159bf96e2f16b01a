package com.weldenia.shirine2016;

/**
 * Kind of a track, parsed from the word in an album's _track_types array. Any word other than
 * a live-stream word ("live_stream", "stream") is a plain audio track.
 */
public enum TrackType {
    AUDIO, LIVE_STREAM;

    static TrackType parse(String word) {
        return "live_stream".equalsIgnoreCase(word) || "stream".equalsIgnoreCase(word) ? LIVE_STREAM : AUDIO;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isLive() { return isLiveStream(); }
}

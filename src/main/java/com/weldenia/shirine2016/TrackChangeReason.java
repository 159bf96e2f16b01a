package com.weldenia.shirine2016;

/**
 * Why the current track moves on: a user's next/previous, or the end of the track playing.
 */
public enum TrackChangeReason {
    MANUAL, END_OF_TRACK
}

/*
 * Playback states stored on a Playlist; a new playlist starts Stopped.
 */
package com.weldenia.shirine2016;

public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}

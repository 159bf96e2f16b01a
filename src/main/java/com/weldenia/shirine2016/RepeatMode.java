/*
 * Repeat setting of a playlist; the screen stores it by name.
 */
package com.weldenia.shirine2016;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

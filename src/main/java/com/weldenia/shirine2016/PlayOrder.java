/*
 * Play order of a Playlist; SHUFFLE makes next and previous follow a shuffled index order.
 */
package com.weldenia.shirine2016;

public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}

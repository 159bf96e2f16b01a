package com.weldenia.shirine2016;

/**
 * The owner each TrackGroup is made for (TrackGroup.owner).
 */
final class ItemRegistry {
}

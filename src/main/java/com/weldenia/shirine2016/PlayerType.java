package com.weldenia.shirine2016;

/**
 * The kind of player the screens ask AudioService for. Only streaming through MediaPlayer exists.
 */
public enum PlayerType {
	STREAM
}

/*
 * Holds the single Sentinel instance, created once when this class initializes.
 */
package com.weldenia.shirine2016;

final class SentinelHolder {
	public static final Sentinel instance = new Sentinel((byte) 0);
}

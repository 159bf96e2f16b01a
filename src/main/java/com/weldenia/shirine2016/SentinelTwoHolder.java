/*
 * Holds the single SentinelTwo instance, created once when this class initializes.
 */
package com.weldenia.shirine2016;

final class SentinelTwoHolder {
	public static final SentinelTwo instance = new SentinelTwo((byte) 0);
}

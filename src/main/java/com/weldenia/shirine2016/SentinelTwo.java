package com.weldenia.shirine2016;

public final class SentinelTwo {
	private SentinelTwo() {
		// do not allow instances to be created from outside
	}

	/** Used by the holder to create the single instance. */
	SentinelTwo(final byte unused) {
		// The byte only tells this constructor apart from the private one.
		this();
	}
}

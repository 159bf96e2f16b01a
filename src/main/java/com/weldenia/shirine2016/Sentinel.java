package com.weldenia.shirine2016;

/**
 * Marker class.
 */
public final class Sentinel {
	private Sentinel() {
		// do not allow instances to be created from outside
	}

	/** Used by the holder to create the single instance. */
	Sentinel(final byte unused) {
		// The byte only tells this constructor apart from the private one.
		this();
	}
}

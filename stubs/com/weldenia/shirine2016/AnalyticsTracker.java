// Stand-in for the analytics tracker (analytics is not part of this build): nothing is counted.
package com.weldenia.shirine2016;

final class AnalyticsTracker {

	private AnalyticsTracker() {
	}

	static void trackAboutView() {
	}
}

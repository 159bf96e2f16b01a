package com.weldenia.shirine2016;

import android.view.View;

final class ViewFinder {

	private ViewFinder() {
	}

	/** The view with the given id in parent's tree, or null. */
	static View findView(final View parent, final int id) {
		return parent.findViewById(id);
	}
}

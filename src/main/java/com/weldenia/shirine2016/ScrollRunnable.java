/*
 * Scrolls the view to x 0 and owner.scrollY, with scrollY read when run rather than when
 * constructed.
 */
package com.weldenia.shirine2016;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
	
	final ScrollView view;
	final Audio84219 owner;
	
	ScrollRunnable(Audio84219 owner,
				   ScrollView view) {
		this.owner = owner;
		this.view = view;
	}

	public final void run() {
		view.scrollTo(0, owner.scrollY);
	}
}

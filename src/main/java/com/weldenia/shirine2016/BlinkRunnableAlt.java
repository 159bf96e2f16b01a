package com.weldenia.shirine2016;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
	final Audio84220 owner;
	
	BlinkRunnableAlt(Audio84220 owner) {
		this.owner = owner;
	}
	
	/**
	 * Each run flips the time label's visibility; the blinkVisible field serves as the blink phase
	 * and is flipped every time.
	 */
	public final void run() {
		if (owner.timeCurrentView != null) {
			
			if (owner.blinkVisible)
				owner.timeCurrentView.setVisibility(View.VISIBLE);
			else 
				owner.timeCurrentView.setVisibility(View.INVISIBLE);
			
			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}

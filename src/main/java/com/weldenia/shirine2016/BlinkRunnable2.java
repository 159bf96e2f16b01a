/*
 * Each run applies blinkVisible to timeCurrent and then flips it, so repeated runs alternate the
 * label between shown and hidden; with no label, nothing changes.
 */
package com.weldenia.shirine2016;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
	final Audio84219 owner;
	
	BlinkRunnable2(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		if (owner.timeCurrent != null) {
			
			if (owner.blinkVisible)
				owner.timeCurrent.setVisibility(View.VISIBLE);
			else 
				owner.timeCurrent.setVisibility(View.INVISIBLE);
			
			owner.blinkVisible = !owner.blinkVisible;
		}
	}
}

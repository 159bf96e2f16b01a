/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner
 * as its Context.
 */
package com.weldenia.shirine2016;

import android.widget.Toast;

final class UnableToGetInfoRunnable2 implements Runnable {
	
	final Audio84219 owner;
	
	UnableToGetInfoRunnable2(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

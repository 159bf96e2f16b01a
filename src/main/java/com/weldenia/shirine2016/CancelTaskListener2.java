/*
 * When the dialog is cancelled and infoLoader is set, calls cancel(true) on it, resets and clears
 * track info and removes dialog 3; otherwise it does nothing.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
	
	final Audio84219 owner;
	
	CancelTaskListener2(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void onCancel(DialogInterface dialog) {
		if (owner.infoLoader != null) {
			owner.infoLoader.cancel(true);
			owner.resetTrackInfo();
			owner.clearTrackInfo();
			owner.removeDialog(3);
		}
	}
}

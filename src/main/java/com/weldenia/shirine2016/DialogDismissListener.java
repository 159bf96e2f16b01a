/*
 * Clears the owner's showingTrackInfo flag when the dialog is cancelled; it handles cancel events,
 * not dismissals.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnCancelListener {
	
	final Audio84219 owner;
	
	DialogDismissListener(Audio84219 owner) {
		this.owner = owner;
	}

	public final void onCancel(DialogInterface dialog) {
		owner.showingTrackInfo = false;
	}	
}

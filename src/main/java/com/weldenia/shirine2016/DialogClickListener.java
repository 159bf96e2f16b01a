/*
 * Any click on the dialog, whatever button which names, clears the owner's showingTrackInfo flag.
 */
package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	
	final Audio84219 owner;
	
	DialogClickListener(Audio84219 owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		owner.showingTrackInfo = false;
	}
}

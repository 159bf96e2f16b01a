package com.weldenia.shirine2016;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	
	final Audio84219 owner;
	
	DialogClickListener(Audio84219 paramAudio84218) {
		this.owner = paramAudio84218;
	}
	
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// Any button clears the flag; the button index is ignored.
		owner.showingTrackInfo = false;
	}
}

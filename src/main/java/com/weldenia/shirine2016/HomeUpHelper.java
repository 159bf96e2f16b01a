/*
 * Decides once and caches the answer. Home-as-up is used unless titleBarStyle is "none", in which
 * case only an available action bar enables it. Later calls ignore their arguments.
 */
package com.weldenia.shirine2016;

import android.app.Activity;

public final class HomeUpHelper {

    private boolean useHomeAsUp;
    private boolean checked;

    public final boolean shouldUseHomeAsUp(Activity activity, String titleBarStyle) {
	    if (!this.checked) {
	        this.useHomeAsUp = (!"none".equals(titleBarStyle) || ActionBarHelper.getActionBar(activity) != null);
	        this.checked = true;
    	}
	    return this.useHomeAsUp;
    }
}

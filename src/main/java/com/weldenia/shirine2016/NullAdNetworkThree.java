/*
 * An AdNetwork that does nothing: isAvailable is false, showInView and show return false without
 * showing anything, and getViewId returns 0.
 */
package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNetworkThree extends AdNetwork {

	@Override
	protected boolean isAvailable() {
		return false;
	}
	
	@Override
	protected boolean showInView(final Activity activity, final View view) {
		return false;
	}
	
	@Override
	public boolean show(final Activity activity, final ViewGroup viewGroup, final AdCallback adManager) {
		return false;
	}

	@Override
	protected int getViewId() {
		// no effect
		return 0;
	}
	
}

// Stand-in for the outside ad networks of the fallback chain (their SDKs are not part of this build): none has an ad to show.
package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

abstract class NoAdNetwork extends AdNetwork {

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
		return 0;
	}
}

// Stand-in for an outside ad network of the fallback chain (its SDK is not part of this build): it has no ad to show.
package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class FallbackNetworkEight extends AdNetwork {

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

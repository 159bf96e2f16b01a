package com.weldenia.shirine2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks. A network shown as a fallback has fallbackHandler and isFallback set
 * by the FallbackHandler that picked it.
 */
public abstract class AdNetwork {

	FallbackHandler fallbackHandler;

	boolean isFallback;

	protected abstract boolean isAvailable();

	protected abstract boolean showInView(Activity activity, View view);

	public abstract boolean show(Activity activity, ViewGroup viewGroup, AdCallback adManager);

	protected abstract int getViewId();

	// Lifecycle calls forwarded by AdFallbackManager; a network with nothing to do keeps these.
	public void onCreate(final Activity activity) {
	}

	public void onResume(final Activity activity) {
	}

	public void onDestroy(final Activity activity) {
	}
}

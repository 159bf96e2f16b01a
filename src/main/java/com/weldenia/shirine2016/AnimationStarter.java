/*
 * Runnable that starts an animation on a view it holds only through a weak reference, so a pending
 * run does not keep the view alive.
 */
package com.weldenia.shirine2016;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	
	private final WeakReference viewRef;
	private final Animation animation;

	public AnimationStarter(final View view, final Animation animation) {
		viewRef = new WeakReference(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View view = (View) viewRef.get();
		
		// Nothing happens if the view has been collected, no animation was given, or the view is
		// GONE.
		if (view != null && animation != null && view.getVisibility() != View.GONE) {
			view.startAnimation(animation);
		}
	}
}

package com.weldenia.shirine2016;

import android.content.res.Resources;
import android.widget.ImageView;

/** Puts a screen's background drawable into its background ImageView. */
final class ImageLoader {

	static void loadBackground(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}

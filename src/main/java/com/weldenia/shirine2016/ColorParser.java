package com.weldenia.shirine2016;

import android.graphics.Color;

/** Parses a colour string such as "#bebebe"; throws IllegalArgumentException for an unknown one. */
final class ColorParser {

	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}

package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme's styles.
 */
public final class ThemeUtils
{
	/** The resource that a theme attribute points to, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute yields
		// the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary and accent colours of a style, in that order. */
	public static TypedArray obtainStyle(Context context, int style) {
		// The getters below read by position in this array: 0 is the primary colour, 1 the accent.
		return context.obtainStyledAttributes(style, new int[]{android.R.attr.colorPrimary, android.R.attr.colorAccent});
	}

	/**
	 * Both getters recycle the array, so each obtainStyle result may feed only one of them, once.
	 * An unset primary gives -1, the same int as opaque white.
	 */
	public static int getPrimaryColor(TypedArray style) {
		int color = style.getColor(0, -1);
		style.recycle();
		return color;
	}

	public static int getAccentColor(TypedArray style, int fallback) {
		int color = style.getColor(1, fallback);
		style.recycle();
		return color;
	}
}

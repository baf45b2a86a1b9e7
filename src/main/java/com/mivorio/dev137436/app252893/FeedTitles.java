package com.mivorio.dev137436.app252893;

import android.content.Context;

/**
 * Titles of the app's sections, parallel to R.array.activity_000_classes.
 */
public final class FeedTitles
{
	/** Index of the calling screen among the sections; -1 when it is not one of them. */
	public static int getTitleIndex(Context context) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classNames.length; i++) {
			// Entries are class names relative to the package. Each one is prefixed with the
			// package name before it is compared with the screen's full class name.
			if (context.getClass().getName().equals(context.getPackageName() + "." + classNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The section's title, or the app's name for an unknown index. */
	public static String getTitle(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// The -1 from getTitleIndex falls back to the app's name.
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}
}

package com.mivorio.dev137436.app252893;

import java.util.Locale;

/**
 * Times as the player shows them.
 */
public final class TimeFormatter
{
	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatTime(int ms) {
		int seconds = Math.max(0, ms) / 1000;
		int hours = seconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as the player shows them.
 */
public final class TimeFormatter
{
	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatTime(int ms) {
		// Negative times show as 0:00 and part-seconds are dropped; 3,725,900 ms shows as 1:02:05.
		int seconds = Math.max(0, ms) / 1000;
		int hours = seconds / 3600;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** The same form from seconds. */
	public static String formatDuration(int seconds) {
		// seconds * 1000 overflows int beyond 2,147,483 s, and the negative result then shows as
		// 0:00.
		return formatTime(seconds * 1000);
	}

	/** A byte count in kilobytes, the scale of the download progress bar. */
	public static int formatBytes(long bytes) {
		// Truncates; 1,500 bytes gives 1.
		return (int) (bytes / 1024);
	}

	/**
	 * format must hold two %s placeholders: done first, total second.
	 */
	public static String formatBytesProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	public static String formatBytesProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}
}

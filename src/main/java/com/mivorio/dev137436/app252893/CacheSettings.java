package com.mivorio.dev137436.app252893;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The audio cache's settings, from the podcast preferences.
 */
public final class CacheSettings
{
	private static SharedPreferences prefs() {
		// Read on each call, so preference changes apply at once.
		return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getAppContext());
	}

	public static boolean isEnabled() {
		// Caching is on until the preference is turned off.
		return prefs().getBoolean("cache_enabled", true);
	}

	/** Whether the cleanup pass keeps an entry's expired flag while its file is present. */
	public static boolean isCleanupEnabled() {
		return prefs().getBoolean("cache_cleanup", false);
	}

	/** Whether queued episodes download by themselves. */
	public static boolean isAutoDownloadEnabled() {
		return prefs().getBoolean("cache_auto_download", false);
	}

	public static boolean isStorageAvailable() {
		// Only read-write mounted storage counts; read-only media does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

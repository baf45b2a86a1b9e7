package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens links in the app that takes them: a store, a browser.
 */
public final class BrowserLauncher
{
	/** Opens a URL; throws ActivityNotFoundException when nothing takes it. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A non-activity context needs a new task to start an activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens a URL, or the web URL when no app takes the first. */
	public static void launch(Context context, String url, String webUrl) {
		try {
			openUrl(context, url);
		} catch (ActivityNotFoundException e) {
			// If nothing takes the web URL either, ActivityNotFoundException reaches the caller.
			openUrl(context, webUrl);
		}
	}

	/** Amazon's devices come with Amazon's store. */
	public static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The package id in a store target such as "details?id=pkg", or "". */
	public static String getAmazonAppId(String target) {
		Uri uri = Uri.parse("market://" + target);
		String id = uri.getQueryParameter("id");
		return target.startsWith("details?") && id != null ? id : "";
	}

	/** This build ships for one store, so there is no alternate one. */
	public static boolean isAlternateMarket() {
		return false;
	}

	public static String getAlternateMarketUrl(Context context, String target) {
		return null;
	}
}

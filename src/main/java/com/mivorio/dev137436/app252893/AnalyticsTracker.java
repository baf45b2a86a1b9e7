/*
 * Sends page-view and banner-ad events to FlurryAgent and ends its session, but only while a
 * Flurry session is active. Each event carries the fixed package name as its package_name
 * parameter.
 */
package com.mivorio.dev137436.app252893;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks user analytics for this application through Flurry Analytics.
 */
public final class AnalyticsTracker
{
	public static boolean isEnabled() {
		return FlurryAgent.isSessionActive();
	}

	public static void logPageView(String name) {
		if (isEnabled()) {
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev137436.app252893");
			// A null or empty name leaves out activity_type, so the event carries package_name
			// alone.
			if (name != null && !name.equals("")) {
				params.put("activity_type", name);
			}
			FlurryAgent.logEvent("page_view", params);
		}
	}

	public static void endSession() {
		if (isEnabled()) {
			FlurryAgent.onEndSession();
		}
	}

	public static void logBannerAd() {
		if (isEnabled()) {
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev137436.app252893");
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}

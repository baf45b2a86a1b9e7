package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Banner ads in a screen's contentAdLayout, and screens opened behind an interstitial.
 */
public final class ActivityHelper
{
	/** Held weakly, so a banner does not keep its closed screen alive. */
	private static final Set<AdView> banners = Collections.newSetFromMap(new WeakHashMap<AdView, Boolean>());

	public static void setupAds(Activity activity, LinearLayout adLayout) {
		// A null layout means the screen has no ad slot, and no banner is created.
		if (adLayout == null) {
			return;
		}
		AdView banner = new AdView(activity);
		// Clearing first leaves one banner in the slot even when this is called again.
		adLayout.removeAllViews();
		adLayout.addView(banner);
		banners.add(banner);
		banner.loadAd(() -> AnalyticsTracker.logBannerAd());
	}

	public static void setupAdsWithPlacement(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement, boolean suppressAdMob) {
		if (!suppressAdMob) {
			setupAds(activity, adLayout);
		}
	}

	/** Banners on screen load again. */
	public static void resume() {
		for (AdView banner : banners) {
			// Only banners still attached to a window resume; detached ones stay as they are.
			if (banner.getWindowToken() != null) {
				banner.resume();
			}
		}
	}

	public static void addAdAndLaunch(Activity activity, IntentLauncher launcher) {
		// The launcher runs as the interstitial's pending action.
		AdManager.getInterstitial().show(activity, launcher);
	}
}

package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner ads in a screen's contentAdLayout, and screens opened behind an interstitial.
 */
public final class ActivityHelper
{
	private static final List<AdView> banners = new ArrayList<>();

	public static void setupAds(Activity activity, LinearLayout adLayout) {
		if (adLayout == null) {
			return;
		}
		AdView banner = new AdView(activity);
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

	/** Banners of screens that are gone are dropped; the others load again. */
	public static void resume() {
		for (int i = banners.size() - 1; i >= 0; i--) {
			if (banners.get(i).getWindowToken() == null) {
				banners.remove(i);
			} else {
				banners.get(i).resume();
			}
		}
	}

	public static void addAdAndLaunch(Activity activity, IntentLauncher launcher) {
		AdManager.getInterstitial().show(activity, launcher);
	}
}

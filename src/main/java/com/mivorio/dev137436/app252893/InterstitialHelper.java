/*
 * Backs the base helper's checks with one InterstitialAd: it may show only when the enabled flag
 * is set, the ad has loaded and the screen is not finishing. canShowOn shows it and routes closing
 * and failure to handleClosed and handleFailed; load fetches with the application context.
 */
package com.mivorio.dev137436.app252893;

import android.app.Activity;

import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial ad shown before a screen opens; the action runs when it closes or fails.
 */
final class InterstitialHelper extends InterstitialHelperBase
{
	private final InterstitialAd ad = new InterstitialAd();

	@Override
	protected int getState() {
		return ActionTiming.ON_CLOSE_OR_FAILURE;
	}

	@Override
	protected boolean isLoaded() {
		return ad.isLoaded();
	}

	@Override
	protected boolean canShowFor(Activity activity) {
		return enabled && isLoaded() && !activity.isFinishing();
	}

	@Override
	protected boolean canShowOn(Activity activity) {
		if (!canShowFor(activity)) {
			return false;
		}
		ad.show(activity, this::handleClosed, this::handleFailed);
		return true;
	}

	@Override
	protected void load() {
		ad.load(MivorioApplication.getAppContext());
	}
}

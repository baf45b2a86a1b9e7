package com.mivorio.dev137436.app252893;

/**
 * Keeps the app's interstitial ad.
 */
public final class AdManager
{
	private static InterstitialHelper interstitial;

	static InterstitialHelper getInterstitial() {
		// Created and loaded on first use, so the first show or finish call also starts the first
		// load.
		if (interstitial == null) {
			interstitial = new InterstitialHelper();
			interstitial.load();
		}
		return interstitial;
	}

	/** After an interstitial, the next one is loaded. */
	public static void onInterstitialFinished() {
		getInterstitial().load();
	}
}

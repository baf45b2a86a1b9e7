package com.mivorio.dev137436.app252893;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the ads SDK once, when first used.
 */
public final class AdmobManager
{
	private AdmobManager() {
		MobileAds.initialize(MivorioApplication.getAppContext());
	}

	static final class Holder
	{
		/**
		 * The holder class defers SDK initialization until INSTANCE is first read.
		 */
		static final AdmobManager INSTANCE = new AdmobManager();
	}
}

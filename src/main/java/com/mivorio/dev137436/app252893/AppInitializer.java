package com.mivorio.dev137436.app252893;

import android.content.Context;

/**
 * Process-wide set-up run by the application.
 */
public final class AppInitializer
{
	/**
	 * Only registers the interstitial helpers' receiver, with the given context.
	 */
	public static void initialize(Context context) {
		// The interstitial helpers follow the player's state for the whole process.
		InterstitialHelperBase.registerReceiver(context);
	}
}

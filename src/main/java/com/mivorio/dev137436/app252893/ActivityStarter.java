package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen, behind an interstitial ad when one is ready.
 */
public final class ActivityStarter
{
	public static void start(Activity activity, Intent intent) {
		// The intent is wrapped so the interstitial decides when the screen opens.
		AdManager.getInterstitial().show(activity, new IntentLauncher(activity, intent));
	}
}

// Stand-in for the ads SDK's interstitial: it never loads an ad, so it always reports "not loaded".
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    public void load(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, Runnable onClosed, Runnable onFailed) {
        onFailed.run();
    }
}

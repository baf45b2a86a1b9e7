// Stand-in for the ads SDK's start-up call: a plain stand-in that only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    public static void initialize(Context context) {
        Log.i("Ads", "ads stand-in started");
    }
}

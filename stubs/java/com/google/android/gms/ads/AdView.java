// Stand-in for the ads SDK's banner: it never has an ad, so it stays empty and hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /** Asks for an ad; onLoaded would run when one arrives, which never happens here. */
    public void loadAd(Runnable onLoaded) {
    }

    public void resume() {
        loadAd(null);
    }
}

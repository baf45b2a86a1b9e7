/*
 * Base for interstitial ad helpers. show stores a caller's action and runs it at the point chosen
 * by getState: before showing, after showing, on close, or on close or failure. Subclasses report
 * the last two through handleClosed and handleFailed. Each point that runs the action also tells
 * AdManager the interstitial has finished. A single static receiver, managed by registerReceiver
 * and unregisterReceiver, listens for playback state broadcasts and captures the current AudioItem
 * on pause while awaitingItem is set.
 */
package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;

    static Context appContext;
    static boolean adShown;
    static boolean awaitingItem;
    static AudioItem currentItem;

    private static AudioServiceReceiver receiver;
    /**
     * Cleared after running, so later close or failure callbacks cannot repeat the action.
     */
    private Runnable pendingAction;

    /**
     * At most one shared receiver is registered. Repeat calls do nothing until unregisterReceiver
     * clears it.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED");
            filter.addCategory("android.intent.category.DEFAULT");
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean isLoaded();
    protected abstract boolean canShowFor(Activity activity);
    protected abstract boolean canShowOn(Activity activity);
    protected abstract void load();

    protected void onHidden() {
    }

    protected final void handleClosed() {
        if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void handleFailed() {
        if (getState() == ActionTiming.ON_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        // When the ad cannot show on this activity, the action runs now whatever the timing.
        // Otherwise, ON_CLOSE timings wait for handleClosed or handleFailed.
        boolean ok = canShowOn(activity);
        if (!ok || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        // The result tells the caller whether the ad could be shown, not whether the action has
        // run.
        return ok;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev137436.app252893.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String strState = intent.getStringExtra("com.mivorio.dev137436.app252893.extra.STATE");
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Paused:
                        // Only Paused is acted on, and only while awaitingItem is set. The item is
                        // taken once, and then the flag is cleared.
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app252893.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}

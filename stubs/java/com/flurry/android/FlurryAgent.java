// Stand-in for the Flurry analytics agent: a plain stand-in that logs each call and event.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;

    public static final class Builder {
        private FlurryAgentListener listener;
        private boolean logEnabled = true;
        private int logLevel = Log.WARN;

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        /** Starts the agent: the session begins and the listener hears of it. */
        public void build(Context context, String apiKey) {
            // apiKey is ignored.
            sessionActive = true;
            if (logEnabled) Log.println(logLevel, TAG, "session started");
            if (listener != null) listener.onSessionStarted();
        }
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    public static void addSessionProperty(String name, String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }

    /**
     * Only writes to the log, and nothing is sent to the analytics service.
     */
    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void onEndSession() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }
}

// Stand-in for the Flurry analytics agent (obfuscated as a): a plain stand-in that logs each call and event.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;

    /** The agent's builder (a_2): listener a, log flag b, log level c, the other options d to h. */
    public static final class a_2 {
        public static b a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000;
        public boolean e = true;
        public boolean f = true;
        public boolean g;
        public int h;
    }

    /** Sets the app's version name. */
    public static void a(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    /** Starts the agent: the session begins and the listener hears of it. */
    public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis, boolean captureExceptions,
                         boolean pulse, boolean performance, int modules, Context context, String apiKey) {
        sessionActive = true;
        Log.i(TAG, "session started");
        if (listener != null) listener.a();
    }

    /** Adds a session-wide property. */
    public static void a(String name, String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }
}

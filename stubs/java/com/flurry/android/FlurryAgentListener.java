// Stand-in for Flurry's agent listener: onSessionStarted() is called when a session starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}

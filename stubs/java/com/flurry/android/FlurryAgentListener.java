// Stand-in for Flurry's agent listener (obfuscated as b): a() is called when a session starts.
package com.flurry.android;

public interface b {
    void a();
}

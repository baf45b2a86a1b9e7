// Stand-in for a Square client type (obfuscated as a) whose static a is its one shared instance; nothing reads it.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}

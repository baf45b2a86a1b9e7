// Stand-in for Glide's module interface (obfuscated as d.a): a(GlideBuilder) applies the app's options.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}

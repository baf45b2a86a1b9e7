package com.mivorio.dev137436.app252893;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images at 8888 ARGB, four bytes per pixel, in place of the lower-quality
        // default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

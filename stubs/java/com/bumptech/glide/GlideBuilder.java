// Stand-in for Glide's GlideBuilder: g is the bitmap decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}

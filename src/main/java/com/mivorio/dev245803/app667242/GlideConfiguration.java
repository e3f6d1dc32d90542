package com.mivorio.dev245803.app667242;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Asks Glide to prefer full 32-bit ARGB_8888 when decoding bitmaps.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

package com.mivorio.dev614087.app1006430;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565, but keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

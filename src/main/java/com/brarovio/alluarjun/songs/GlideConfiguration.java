package com.brarovio.alluarjun.songs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images at 32 bits per pixel, trading memory for quality over the smaller default
		// format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}

/*
 * Glide module that adjusts decode options while Glide is built and leaves its components
 * unchanged.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration which makes Glide use higher quality ARGB images.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		// ARGB_8888 stores 4 bytes per pixel, against 2 for RGB_565.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}
}

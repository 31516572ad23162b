package com.garnerix.djremixkawenimerry;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configuration which makes Glide use higher quality ARGB images.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(final f_2 builder) {
		// PREFER_ARGB_8888 is a preference, so other formats may still be decoded.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

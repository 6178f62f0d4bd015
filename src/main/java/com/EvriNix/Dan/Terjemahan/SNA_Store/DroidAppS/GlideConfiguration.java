package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a(f_2 builder)
	{
		// ARGB_8888 uses four bytes per pixel, so a 100×100 image takes 40,000 bytes.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

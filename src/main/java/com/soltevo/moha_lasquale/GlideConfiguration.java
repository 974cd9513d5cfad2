package com.soltevo.moha_lasquale;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
	public GlideConfiguration()
	{
	}

	@Override
	public final void a(f_2 builder)
	{
		// Sets PREFER_ARGB_8888 on the builder. Nothing else is configured.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}

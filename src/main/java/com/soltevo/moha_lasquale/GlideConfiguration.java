/*
 * Glide module that asks Glide to decode bitmaps in 32-bit ARGB_8888 where possible, which costs
 * more memory per image than 16-bit formats; it registers no components.
 */
package com.soltevo.moha_lasquale;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule
{
	public GlideConfiguration()
	{
	}

	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide)
	{
	}
}

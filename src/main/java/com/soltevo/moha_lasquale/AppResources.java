package com.soltevo.moha_lasquale;

/**
 * Resource arrays the views read by index.
 */
public final class AppResources
{
	public static final class Styleable
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}

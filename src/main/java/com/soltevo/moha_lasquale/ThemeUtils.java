package com.soltevo.moha_lasquale;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles looked up in the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int getAttrColor(Context context, int attr) {
		return getAttrColor(context, attr, 0);
	}

	private static int getAttrColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}

	/**
	 * The resource an attribute of the theme names, or 0.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemeContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour, for active controls.
	 */
	public static int getPrimaryColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, for inactive controls, or the given colour.
	 */
	public static int getDimmedColor(Context themed, int color) {
		return getAttrColor(themed, android.R.attr.textColorSecondary, color);
	}
}

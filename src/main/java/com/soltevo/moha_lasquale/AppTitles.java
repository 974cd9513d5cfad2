package com.soltevo.moha_lasquale;

import android.content.Context;

/**
 * The app's titles (R.array.app_titles), which the screens share when no track is described.
 */
public final class AppTitles {
	private AppTitles() {
	}

	/**
	 * The index of the default title.
	 */
	public static int getDefaultTitleIndex(Context context) {
		return 0;
	}

	public static String getTitle(Context context, int index) {
		return context.getResources().getStringArray(R.array.app_titles)[index];
	}
}

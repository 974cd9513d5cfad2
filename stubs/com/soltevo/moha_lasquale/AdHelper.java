package com.soltevo.moha_lasquale;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The screens' ad area
 * stays hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void reset() {
	}
}

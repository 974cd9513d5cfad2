/*
 * When track info cannot be fetched, closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565694TrackInfoErrorRunnable implements Runnable {

	final Audio565694 activity;

	Audio565694TrackInfoErrorRunnable(Audio565694 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {

		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}

/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565707TrackInfoErrorRunnable implements Runnable
{
	final Audio565707 owner;

	Audio565707TrackInfoErrorRunnable(Audio565707 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

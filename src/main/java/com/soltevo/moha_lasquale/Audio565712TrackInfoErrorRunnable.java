/*
 * Dismisses dialog 3 on its Audio565712 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565712TrackInfoErrorRunnable implements Runnable
{
	final Audio565712 owner;
	
	Audio565712TrackInfoErrorRunnable(Audio565712 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

/*
 * Reports a failed track info lookup on Audio565703; the info fields keep their values and dialog
 * 2 is not opened.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565703TrackInfoErrorRunnable
    implements Runnable
{

    final Audio565703 activity;

    Audio565703TrackInfoErrorRunnable(Audio565703 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Removed rather than only dismissed, so the next showDialog(3) builds the dialog afresh.
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

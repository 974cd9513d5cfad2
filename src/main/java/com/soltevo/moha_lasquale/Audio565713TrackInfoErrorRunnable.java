/*
 * Closes the Audio565713 activity's dialog 3, then shows a long toast saying track info could not
 * be got; it keeps no state besides the activity.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565713TrackInfoErrorRunnable implements Runnable {
    final Audio565713 activity;
     Audio565713TrackInfoErrorRunnable(Audio565713 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

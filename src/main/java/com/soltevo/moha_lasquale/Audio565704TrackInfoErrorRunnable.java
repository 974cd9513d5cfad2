/*
 * Closes dialog 3 on the given Audio565704 and shows a long toast from
 * R.string.unable_to_get_track_info.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565704TrackInfoErrorRunnable implements Runnable {
    final Audio565704 activity;

    Audio565704TrackInfoErrorRunnable(Audio565704 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

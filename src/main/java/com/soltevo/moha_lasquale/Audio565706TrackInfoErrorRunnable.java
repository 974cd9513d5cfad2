/*
 * When run, removes dialog 3 from the owning Audio565706 and shows a long toast saying that track
 * info could not be fetched.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565706TrackInfoErrorRunnable implements Runnable {
    final Audio565706 owner;

    Audio565706TrackInfoErrorRunnable(Audio565706 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565708TrackInfoErrorRunnable implements Runnable {
    final Audio565708 owner;

    Audio565708TrackInfoErrorRunnable(Audio565708 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * outer object as the toast's context.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Audio565710 outer;

    UnableToGetTrackInfoRunnable(Audio565710 argOuter) {
        outer = argOuter;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

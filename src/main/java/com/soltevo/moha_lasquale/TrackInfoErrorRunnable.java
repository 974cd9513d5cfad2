/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio565699 owner;
    
    TrackInfoErrorRunnable(final Audio565699 activity) {
        owner = activity;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

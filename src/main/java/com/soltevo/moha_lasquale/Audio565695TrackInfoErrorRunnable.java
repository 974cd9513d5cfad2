/*
 * Ends a failed track info lookup on Audio565695 by closing the progress dialog and showing a
 * toast; no track info field changes and dialog 2 stays closed.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565695TrackInfoErrorRunnable implements Runnable
{
    /**
     * Serves both as the owner of dialog 3 and as the Toast's context.
     */
    final Audio565695 outer;

    Audio565695TrackInfoErrorRunnable(Audio565695 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Replaces dialog 3 with a toast. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

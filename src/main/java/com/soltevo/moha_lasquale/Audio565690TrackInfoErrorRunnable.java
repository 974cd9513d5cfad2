/*
 * When run, closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

    final class Audio565690TrackInfoErrorRunnable implements Runnable
    {
        final Audio565690 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio565690TrackInfoErrorRunnable(Audio565690 audio)
        {
            owner = audio;
        }
    }

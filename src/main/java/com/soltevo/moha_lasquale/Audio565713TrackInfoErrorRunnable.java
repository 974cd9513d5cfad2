package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565713TrackInfoErrorRunnable implements Runnable {
    final Audio565713 this$0;
     Audio565713TrackInfoErrorRunnable(Audio565713 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

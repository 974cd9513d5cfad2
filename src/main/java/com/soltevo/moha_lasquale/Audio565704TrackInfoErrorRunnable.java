package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565704TrackInfoErrorRunnable implements Runnable {
    final Audio565704 this$0;

    Audio565704TrackInfoErrorRunnable(Audio565704 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Leaves the track info fields untouched and does not show dialog 2.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

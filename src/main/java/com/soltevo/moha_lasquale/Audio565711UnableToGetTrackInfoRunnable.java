/*
 * Removes dialog 3 from the given Audio565711 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.soltevo.moha_lasquale;

import android.widget.Toast;

final class Audio565711UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio565711 outer;
	
	Audio565711UnableToGetTrackInfoRunnable(final Audio565711 theOuter) {
		outer = theOuter;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}

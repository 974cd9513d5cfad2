package com.soltevo.moha_lasquale;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Tracks are streamed; the app has no other player.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

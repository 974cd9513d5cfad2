package com.soltevo.moha_lasquale;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", e.g. 83000 as "1:23"; a negative time as "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package com.soltevo.moha_lasquale;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
	STREAM
}

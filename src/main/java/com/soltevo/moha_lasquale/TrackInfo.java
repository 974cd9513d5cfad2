package com.soltevo.moha_lasquale;

/**
 * The tags of a file or asset track. A tag the file does not have is null.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String year;
    // MediaMetadataRetriever reads no comment tag, so this stays null
    String description;
}

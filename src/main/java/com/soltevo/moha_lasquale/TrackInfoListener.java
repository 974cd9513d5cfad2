package com.soltevo.moha_lasquale;

/**
 * Gets the tags read by an {@link AssetMetadataTask} or {@link FileMetadataTask}, on the main
 * thread. A null info means the track could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}

/*
 * Passes the result of a TrackMetadataFetcher lookup for one AudioItem to the Audio565703
 * activity: metadata goes to showTrackInfo, and an error with code -1 or -3 stores the badUrl
 * argument in lastBadHtml.
 */
package com.soltevo.moha_lasquale;

final class Audio565703ItemDialogListener implements
        TrackMetadataFetcher.ItemDialogListener {
    final AudioItem item;
    final Audio565703 activity;

    
    Audio565703ItemDialogListener(Audio565703 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String badUrl, int code) {        
        // only these error codes keep the returned text
        if (code != -3 && code != -1) {
            return;
        }
        activity.lastBadHtml = badUrl;
    }

    @Override
    public final void onMetadata(final TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }


}

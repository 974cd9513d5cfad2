/*
 * Hands the result of one AudioItem's metadata lookup back to the Audio565713 activity: success
 * shows that item's track info, and an error may store the returned text.
 */
package com.soltevo.moha_lasquale;

final class Audio565713ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565713 activity;
    final AudioItem item;
     Audio565713ItemDialogListener(Audio565713 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;

    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The item bound at construction goes with the metadata to showTrackInfo.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badUrl, int code) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (code) {
        default:
            break;
        case -3:
        case -1:
            activity.lastBadHtml = badUrl;
            break;
}
      
    }
}

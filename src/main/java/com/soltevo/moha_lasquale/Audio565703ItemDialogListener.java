package com.soltevo.moha_lasquale;

final class Audio565703ItemDialogListener implements
        TrackMetadataFetcher.ItemDialogListener {
    final AudioItem item;
    final Audio565703 activity;

    
    Audio565703ItemDialogListener(Audio565703 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {        
        // only these error codes keep the returned text
        if (i != -3 && i != -1) {
            // Errors with any other code are ignored, and lastBadHtml keeps its earlier value.
            return;
        }
        activity.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(final TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }


}

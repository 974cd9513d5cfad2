package com.soltevo.moha_lasquale;

final class Audio565713ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565713 activity;
    final AudioItem item;
     Audio565713ItemDialogListener(Audio565713 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;

    }

    @Override
    public final void onMetadata(TrackMetadata downloadresult) {
        activity.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i) {
        default:
            break;
        case -3:
        case -1:
            activity.lastBadHtml = s;
            break;
}
      
    }
}

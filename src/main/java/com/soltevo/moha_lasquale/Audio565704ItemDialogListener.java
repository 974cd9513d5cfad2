package com.soltevo.moha_lasquale;

final class Audio565704ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565704 this$0;

    final AudioItem val$item;

    Audio565704ItemDialogListener(Audio565704 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}

/*
 * Passes metadata fetch results to Audio565704. A result goes straight to showTrackInfo for the
 * item fixed at construction, while some errors record their HTML in the activity's lastBadHtml.
 */
package com.soltevo.moha_lasquale;

final class Audio565704ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565704 activity;

    final AudioItem item;

    Audio565704ItemDialogListener(Audio565704 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            // Case -3 falls through to -1, so both codes share one assignment, which overwrites
            // any earlier value.
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}

/*
 * Passes a TrackMetadataFetcher result for one AudioItem back to its Audio565708: metadata goes to
 * showTrackInfo for that item.
 */
package com.soltevo.moha_lasquale;

final class Audio565708ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565708 owner;
    final AudioItem item;

    Audio565708ItemDialogListener(Audio565708 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 store the returned HTML on the owner as lastBadHtml. Any
        // other code leaves the owner unchanged.
        if ((error == -3)
                || (error == -1)) {
            owner.lastBadHtml = html;
        }
    }
}

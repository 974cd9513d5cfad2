/*
 * Bridges a metadata fetch back to the activity: metadata goes to onTrackInfoReady with the item
 * it was fetched for, and an error keeps the returned HTML in lastBadHtml only for status -1 or
 * -3.
 */
package com.soltevo.moha_lasquale;

final class TrackDownloadListener implements TrackMetadataFetcher.ItemDialogListener {
    final Audio565699 owner;
    final AudioItem item;
    
    TrackDownloadListener(Audio565699 activity, AudioItem infoItem) {
        owner = activity;
        item = infoItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.onTrackInfoReady(item, metadata);
    }
    
    @Override
    public final void onError(String html, final int status) {
        switch (status) {
        case -1:
        case -3:
            owner.lastBadHtml = html;
        }
    }
}

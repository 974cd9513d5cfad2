/*
 * Passes a fetched track's metadata to the outer Audio565710 so it can show the info for that
 * item, and on failure keeps the reported text for certain error codes only.
 */
package com.soltevo.moha_lasquale;

final class Audio565710TrackDownloadListener implements TrackMetadataFetcher.ItemDialogListener {

    final Audio565710 outer;

    final AudioItem item;

    Audio565710TrackDownloadListener(Audio565710 argOuter, AudioItem audioItem) {
        outer = argOuter;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }

    /**
     * Keeps the text reported with the error codes -3 and -1.
     */
    @Override
    public final void onError(String lastHtml, int reason) {
        if(reason == -3 || reason == -1) {
            // Other reason codes leave lastBadHtml unchanged, so it holds the text from the most
            // recent -3 or -1 error.
            outer.lastBadHtml = lastHtml;
        }
    }
}

/*
 * Sends the result of a metadata lookup for one AudioItem back to the Audio565695 instance that
 * asked for it: metadata goes to showTrackInfo together with that item, and failures go through
 * onError.
 */
package com.soltevo.moha_lasquale;

final class Audio565695ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
	final Audio565695 outer;
	final AudioItem item;

	Audio565695ItemDialogListener(Audio565695 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.outer.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String badUrl,
			int code) {
		// Failure codes -1 and -3 keep the stream URL in lastBadHtml. Other codes are ignored.
		switch (code) {
		default:
			break;
        case -1:
        case -3:
            outer.lastBadHtml = badUrl;
            break;
        }
    }
}

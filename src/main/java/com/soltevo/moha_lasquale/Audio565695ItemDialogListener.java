package com.soltevo.moha_lasquale;

/**
 * Passes loaded metadata for this item back to the outer activity.
 */
final class Audio565695ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {
	final Audio565695 outer;
	final AudioItem item;

	Audio565695ItemDialogListener(Audio565695 audio565695, AudioItem item) {
		this.outer = audio565695;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.outer.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String webpage_content,
			int i) {
		// Failure codes -1 and -3 keep the page content in lastBadHtml. Other codes are ignored.
		switch (i) {
		default:
			break;
        case -1:
        case -3:
            outer.lastBadHtml = webpage_content;
            break;
        }
    }
}

/*
 * Passes fetched TrackMetadata for one AudioItem on to Audio565711.postTrackInfo, and on an error
 * keeps the HTML head only for status codes -3 and -1.
 */
package com.soltevo.moha_lasquale;

final class TrackDownloadCallback implements TrackMetadataFetcher.ItemDialogListener {

	final Audio565711 outer;
	final AudioItem item;
	
	TrackDownloadCallback(final Audio565711 theOuter, final AudioItem theItem) {
		outer = theOuter;
		item = theItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		outer.postTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String htmlHead, final int statusCode) {
		// Any other status code returns early and leaves lastBadHtml unchanged.
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		// Remember the HTML head
		outer.lastBadHtml = htmlHead;
	}

}

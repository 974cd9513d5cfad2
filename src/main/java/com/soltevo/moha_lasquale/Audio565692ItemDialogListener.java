package com.soltevo.moha_lasquale;

/**
 * Only result codes -3 and -1 store the bad stream URL on the activity. Any other code leaves
 * lastBadHtml as it was.
 */
final class Audio565692ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener {

	final Audio565692 activity; 
	final AudioItem item;

	Audio565692ItemDialogListener(Audio565692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onError(String badUrl, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			activity.lastBadHtml = badUrl;
			break;
		default:
			break;
		}
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		activity.showStreamInfo(item, metadata);
	}

}

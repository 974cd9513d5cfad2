package com.soltevo.moha_lasquale;

/**
 * Only result codes -3 and -1 store the artist on the activity. Any other code leaves
 * pendingArtist as it was.
 */
final class Audio565692ItemDialogListener implements TrackMetadataLookup.ItemDialogListener {

	final Audio565692 activity; 
	final AudioItem item;

	Audio565692ItemDialogListener(Audio565692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLookupResult(String artist, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			activity.pendingArtist = artist;
			break;
		default:
			break;
		}
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		Audio565692.showTrackInfo(activity, item, metadata);
	}

}

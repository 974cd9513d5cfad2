/*
 * Callback that runs once track info arrives: it closes dialog 3, fills the activity's track-info
 * fields from the item and the result, refreshes the views, hides the loading indicator and opens
 * dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565692TrackInfoListener implements TrackInfoListener {

	final Audio565692 activity;
	final AudioItem item;

	Audio565692TrackInfoListener(Audio565692 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);

		// resetTrackInfo runs before any field is set, so only the values assigned below reach
		// updateTrackInfoViews.
		Audio565692.resetTrackInfo(activity);

		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio565692.updateTrackInfoViews(activity);

		// The flag is set before showDialog(2), so the dialog sees it already true.
		activity.showingTrackInfo = true;
		Audio565692.hideTrackInfoLoading(activity);
		activity.showDialog(2);
	}

}

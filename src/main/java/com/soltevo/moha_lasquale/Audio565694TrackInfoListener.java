/*
 * Callback that runs once track info arrives: it closes dialog 3, fills the activity's track-info
 * fields from the item and the result, refreshes the views, hides the loading indicator and opens
 * dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565694TrackInfoListener implements TrackInfoListener {

	final Audio565694 activity;
	final AudioItem item;

	Audio565694TrackInfoListener(Audio565694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);

		// resetTrackInfo runs before any field is set, so only the values assigned below reach
		// updateTrackInfoViews.
		Audio565694.resetTrackInfo(activity);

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

		Audio565694.updateTrackInfoViews(activity);

		// The flag is set before showDialog(2), so the dialog sees it already true.
		activity.showingTrackInfo = true;
		Audio565694.hideTrackInfoLoading(activity);
		activity.showDialog(2);
	}

}

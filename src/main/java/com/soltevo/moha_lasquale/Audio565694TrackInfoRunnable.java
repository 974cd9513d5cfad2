/*
 * Fallback that opens dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty, after closing dialog 3 and hiding the loading indicator.
 */
package com.soltevo.moha_lasquale;

final class Audio565694TrackInfoRunnable implements Runnable {

	final Audio565694 activity;
	final AudioItem item;

	Audio565694TrackInfoRunnable(Audio565694 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {

		activity.removeDialog(3);

		Audio565694.resetTrackInfo(activity);

		Audio565694.hideTrackInfoLoading(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// All six fields are set before the views refresh, so none of them shows an old value.
		Audio565694.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}

}

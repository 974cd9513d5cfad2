/*
 * Shows fetched TrackInfo for one AudioItem: it removes dialog 3, resets the Audio565711
 * track-info state, takes title and description from the item and artist, album and year from the
 * TrackInfo, then refreshes and shows dialog 2.
 */
package com.soltevo.moha_lasquale;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio565711 outer;
	final AudioItem item;
	
	TrackInfoLoadedListener(final Audio565711 theOuter, final AudioItem theItem) {
		outer = theOuter;
		item = theItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
	
}

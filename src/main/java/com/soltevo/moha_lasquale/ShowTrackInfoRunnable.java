/*
 * Fills the Audio565711 track-info fields from an AudioItem alone, blanking artist, album, year
 * and shoutcast, then refreshes them and shows dialog 2.
 */
package com.soltevo.moha_lasquale;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio565711 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio565711 theOuter, final AudioItem theItem) {
		outer = theOuter;
		item = theItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		// Here prepareTrackInfo runs before the fields are assigned, whereas
		// TrackInfoLoadedListener calls it after refreshTrackInfo.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}

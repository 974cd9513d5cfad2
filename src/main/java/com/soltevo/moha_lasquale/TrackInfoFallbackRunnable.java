/*
 * Shows the track info dialog using only the item's own title and description, leaving artist,
 * album, year and shoutcast blank, after dialog 3 has been removed.
 */
package com.soltevo.moha_lasquale;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio565710 outer;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio565710 argOuter, AudioItem audioItem) {
        outer = argOuter;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.hideTrackInfoLoading();
        // Unlike the result listener, this calls hideTrackInfoLoading before the fields are set.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are refreshed only after every field has been assigned, and dialog 2 is shown
        // last.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

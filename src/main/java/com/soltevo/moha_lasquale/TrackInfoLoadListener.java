/*
 * Receives looked-up track info and shows it for the item in dialog 2 after closing dialog 3.
 * Title and description always come from the item, while artist, album and year come from the
 * result.
 */
package com.soltevo.moha_lasquale;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio565699 owner;
    final AudioItem item;

    TrackInfoLoadListener(final Audio565699 activity, final AudioItem infoItem) {
        owner = activity;
        item = infoItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackTitleBlink();
        owner.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with artist, album and year blanked instead.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoProgress();
        owner.showDialog(2);
    }
}

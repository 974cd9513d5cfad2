/*
 * Shows a lookup result for one item in the owner's track-info dialog. It closes dialog 3, fills
 * the owner's fields (title and description from the item, the rest from the result), refreshes
 * the views and opens dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565706TrackInfoListener implements TrackInfoListener {
    final Audio565706 owner;
    final AudioItem item;

    Audio565706TrackInfoListener(Audio565706 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio565706.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // When there is no result, artist, album and year become empty strings, while the title
        // and description still come from the item.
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
        Audio565706.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set; the runnable variant calls
        // it before filling them.
        Audio565706.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}

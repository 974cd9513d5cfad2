package com.soltevo.moha_lasquale;

final class TrackInfoResultListener implements TrackInfoListener {

    final Audio565710 outer;

    final AudioItem item;

    TrackInfoResultListener(Audio565710 argOuter, AudioItem audioItem) {
        outer = argOuter;
        item = audioItem;
    }

    /**
     * Shows the track info dialog, with empty fields when no info was found.
     *
     * @param result the track info (null if not found)
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if(result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        }
        else {
            // With no result, the fields are set to blank so a previous track's values are not
            // shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag is set before showDialog(2).
        outer.showingTrackInfo = true;
        outer.hideTrackInfoLoading();
        outer.showDialog(2);
    }
}

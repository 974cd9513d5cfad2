package com.soltevo.moha_lasquale;

final class Audio565713TrackInfoListener implements TrackInfoListener {
    final Audio565713 activity;
    final AudioItem item;
     Audio565713TrackInfoListener(Audio565713 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
// Dialog 3 is removed before dialog 2 is shown.
activity.removeDialog(3);
activity.resetTrackInfo();
activity.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year empty and the
        // item's own title and description. All fields are set before showDialog(2).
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
activity.updateTrackInfoViews();
activity.showingTrackInfo = true;
activity.hideTrackInfoLoading();
activity.showDialog(2);
     
    }
}

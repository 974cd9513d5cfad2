package com.soltevo.moha_lasquale;

final class Audio565713TrackInfoListener implements TrackInfoListener {
    final Audio565713 activity;
    final AudioItem item;
     Audio565713TrackInfoListener(Audio565713 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
// Dialog 3 is removed before dialog 2 is shown.
activity.removeDialog(3);
activity.resetTrackInfo();
activity.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year empty and the
        // item's own title and description. All fields are set before showDialog(2).
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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

package com.soltevo.moha_lasquale;

final class Audio565713TrackInfoListener implements TrackInfoListener {
    final Audio565713 this$0;
    final AudioItem val$item;
     Audio565713TrackInfoListener(Audio565713 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
// Dialog 3 is removed before dialog 2 is shown.
this$0.removeDialog(3);
this$0.resetTrackInfo();
this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year empty and the
        // item's own title and description. All fields are set before showDialog(2).
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
this$0.updateTrackInfoViews();
this$0.showingTrackInfo = true;
this$0.hideTrackInfoLoading();
this$0.showDialog(2);
     
    }
}

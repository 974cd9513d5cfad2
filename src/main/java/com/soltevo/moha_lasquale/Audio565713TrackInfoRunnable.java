package com.soltevo.moha_lasquale;

final class Audio565713TrackInfoRunnable implements Runnable {
    final Audio565713 this$0;
    final AudioItem val$item;
     Audio565713TrackInfoRunnable(Audio565713 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;

    }

    @Override
    public final void run() {
// Same result as a null trackinfo: only the item's title and description are filled, and all
// fields are set before showDialog(2).
this$0.removeDialog(3);
this$0.resetTrackInfo();
this$0.hideTrackInfoLoading();
this$0.trackInfoTitle = val$item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;
this$0.updateTrackInfoViews();
this$0.showingTrackInfo = true;
this$0.showDialog(2);
    
    }
}

package com.soltevo.moha_lasquale;

final class Audio565713TrackInfoRunnable implements Runnable {
    final Audio565713 activity;
    final AudioItem item;
     Audio565713TrackInfoRunnable(Audio565713 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;

    }

    @Override
    public final void run() {
// Same result as a null trackInfo: only the item's title and description are filled, and all
// fields are set before showDialog(2).
activity.removeDialog(3);
activity.resetTrackInfo();
activity.hideTrackInfoLoading();
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.updateTrackInfoViews();
activity.showingTrackInfo = true;
activity.showDialog(2);
    
    }
}

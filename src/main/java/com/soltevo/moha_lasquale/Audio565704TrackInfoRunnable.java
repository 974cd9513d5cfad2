package com.soltevo.moha_lasquale;

final class Audio565704TrackInfoRunnable implements Runnable {
    final Audio565704 activity;

    final AudioItem item;

    Audio565704TrackInfoRunnable(Audio565704 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as Audio565704TrackInfoListener with a null result. Here
        // hideTrackInfoLoading runs before the fields are filled rather than after
        // showingTrackInfo.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

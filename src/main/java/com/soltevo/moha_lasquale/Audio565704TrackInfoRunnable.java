package com.soltevo.moha_lasquale;

final class Audio565704TrackInfoRunnable implements Runnable {
    final Audio565704 this$0;

    final AudioItem val$item;

    Audio565704TrackInfoRunnable(Audio565704 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Sets the same fields as Audio565704TrackInfoListener with a null result. Here hideTrackInfoLoading runs
        // before the fields are filled rather than after showingTrackInfo.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.hideTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.soltevo.moha_lasquale;

final class Audio565704TrackInfoListener implements TrackInfoListener {
    final Audio565704 this$0;

    final AudioItem val$item;

    Audio565704TrackInfoListener(Audio565704 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Title and description always come from val$item; the shoutcast field is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideTrackInfoLoading();
        // Dialog 3 is removed first, so dialog 2 replaces it.
        this.this$0.showDialog(2);
    }
}

package com.soltevo.moha_lasquale;

final class Audio565706$17 implements TrackInfoListener {
    final Audio565706 owner;
    final AudioItem item;

    Audio565706$17(Audio565706 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null result still opens the info dialog,
        // with artist, album and year blank rather than null.
        owner.removeDialog(3);
        Audio565706.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared, whether or not a result arrived.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio565706.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here the reset runs after the fields are set and showingTrackInfo is true.
        Audio565706.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}

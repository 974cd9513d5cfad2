package com.soltevo.moha_lasquale;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio565710 outer;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio565710 argOuter, AudioItem audioItem) {
        outer = argOuter;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio565710.access$5300(outer);
        Audio565710.access$5500(outer);
        // Unlike the result listener, this calls access$5500 before the fields are set.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio565710.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

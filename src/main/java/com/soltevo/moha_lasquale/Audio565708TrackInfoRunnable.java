/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast set to empty strings. It removes dialog 3, marks showingTrackInfo and then
 * shows dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565708TrackInfoRunnable implements Runnable {
    final Audio565708 owner;
    final AudioItem item;

    Audio565708TrackInfoRunnable(Audio565708 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setTrackInfoForMetadata();
        owner.updateTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setSize();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

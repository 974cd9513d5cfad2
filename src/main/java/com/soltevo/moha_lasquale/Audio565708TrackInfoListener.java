/*
 * Fills the owning Audio565708's track-info fields for one AudioItem and then displays them. Title
 * and description come from the item. Artist, album and year come from the TrackInfo, or become
 * empty strings when it is null, and shoutcast is always cleared. Dialog 3 is removed first, and
 * dialog 2 is shown last, after showingTrackInfo is set and the views are refreshed.
 */
package com.soltevo.moha_lasquale;

final class Audio565708TrackInfoListener implements TrackInfoListener {
    final Audio565708 owner;
    final AudioItem item;

    Audio565708TrackInfoListener(Audio565708 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.setTrackInfoForMetadata();
        owner.trackInfoTitle = item.title;
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setSize();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}

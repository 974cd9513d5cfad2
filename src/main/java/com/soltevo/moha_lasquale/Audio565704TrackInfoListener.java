/*
 * On a track-info result, closes dialog 3, fills the Audio565704 track-info fields, refreshes its
 * views and opens dialog 2. Title and description always come from the item. A null result sets
 * artist, album and year to empty strings, so dialog 2 still opens showing the item's own details.
 */
package com.soltevo.moha_lasquale;

final class Audio565704TrackInfoListener implements TrackInfoListener {
    final Audio565704 activity;

    final AudioItem item;

    Audio565704TrackInfoListener(Audio565704 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Title and description always come from item; the shoutcast field is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.hideTrackInfoLoading();
        this.activity.showDialog(2);
    }
}

/*
 * Opens the track-info dialog for one item without a lookup result. It closes dialog 3, resets the
 * owner's state, fills only the title and description from the item, blanks the other fields, then
 * shows dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565706TrackInfoRunnable implements Runnable {
    final Audio565706 owner;
    final AudioItem item;

    Audio565706TrackInfoRunnable(Audio565706 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio565706.clearTrackInfo(owner);
        Audio565706.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio565706.updateTrackInfoViews(owner);
        // The flag is set before showDialog, so the owner already counts track info as shown when
        // dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

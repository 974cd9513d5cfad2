/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description: it stops the title
 * blink, resets progress, blanks the artist, album, year and shoutcast text, refreshes the views
 * and marks track info as shown.
 */
package com.soltevo.moha_lasquale;

final class ShowBasicTrackInfoRunnable implements Runnable {
    final Audio565699 owner;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(final Audio565699 activity, final AudioItem infoItem) {
        owner = activity;
        item = infoItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackTitleBlink();
        owner.resetTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

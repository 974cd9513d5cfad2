/*
 * Closes progress dialog 3 and ends the owner's pending info request, then writes the owner's
 * shared info fields from the item and opens dialog 2.
 */
package com.soltevo.moha_lasquale;

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and comment
     * are blanked.
     */
    final class Audio565690TrackInfoRunnable implements Runnable
    {
        final AudioItem item;
        final Audio565690 owner;

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.stopInfoRequest();
            owner.prepareInfoDialog();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // Runs only after all six fields are written, so it reads this item's values rather
            // than an earlier track's.
            owner.updateTrackInfo();
            owner.infoReady = true;
            owner.showDialog(2);
        }

        Audio565690TrackInfoRunnable(Audio565690 audio, AudioItem audioItem)
        {
            owner = audio;
            item = audioItem;
        }
    }

/*
 * Receives the track info for one audio item, copies it into the owner's info fields, and replaces
 * the owner's dialog 3 with dialog 2.
 */
package com.soltevo.moha_lasquale;

    final class Audio565690TrackInfoListener implements TrackInfoListener
    {
        final AudioItem item;
        final Audio565690 owner;

        Audio565690TrackInfoListener(Audio565690 audio, AudioItem audioItem)
        {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            owner.removeDialog(3);
            owner.stopInfoRequest();
            owner.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left blank; the
            // title and description always come from the item itself.
            if(trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoYear = trackInfo.year;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfo();
            // infoReady is set after updateTrackInfo and before prepareInfoDialog, so the dialog
            // is prepared with the flag already set.
            owner.infoReady = true;
            owner.prepareInfoDialog();
            owner.showDialog(2);
        }
    }

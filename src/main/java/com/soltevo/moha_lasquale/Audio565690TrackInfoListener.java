package com.soltevo.moha_lasquale;

    final class Audio565690TrackInfoListener implements TrackInfoListener
    {
        final AudioItem item;
        final Audio565690 owner;

        Audio565690TrackInfoListener(Audio565690 audio565690_1, AudioItem audioitem)
        {
            owner = audio565690_1;
            item = audioitem;
        }

        /**
         * Dismisses dialog 3 and ends the request, then fills the info fields and shows dialog 2.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            owner.stopInfoRequest();
            owner.infoTitle = item.title;
            // A null result blanks artist, album and year, so values from an earlier track are not
            // shown.
            if(trackinfo != null)
            {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoYear = trackinfo.year;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.updateTrackInfo();
            // infoReady is set only after updateTrackInfo has run on the new fields.
            owner.infoReady = true;
            owner.prepareInfoDialog();
            owner.showDialog(2);
        }
    }

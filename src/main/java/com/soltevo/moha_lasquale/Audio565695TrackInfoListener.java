/*
 * Turns a track-info lookup for one AudioItem into the track info dialog on its Audio565695
 * instance. onTrackInfo fills that instance's track fields from the item and the lookup, refreshes
 * its views, and only then swaps dialog 3 for dialog 2.
 */
package com.soltevo.moha_lasquale;

final class Audio565695TrackInfoListener implements TrackInfoListener
{
    final Audio565695 outer;
    final AudioItem item;

    Audio565695TrackInfoListener(Audio565695 audio, AudioItem audioItem)
    {
        this.outer = audio;
        item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2, showing the item's title and description. Artist, album and
     * year come from trackInfo when present.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if(trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            // A null trackInfo blanks these three fields, giving the same result as
            // Audio565695TrackInfoRunnable.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoLoading();
        outer.showDialog(2);
    }
}

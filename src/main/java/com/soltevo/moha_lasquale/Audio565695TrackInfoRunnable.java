package com.soltevo.moha_lasquale;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared, as in Audio565695TrackInfoListener for a null TrackInfo.
 */
final class Audio565695TrackInfoRunnable implements Runnable
{
    final Audio565695 outer;
    final AudioItem item;

    Audio565695TrackInfoRunnable(Audio565695 audio, AudioItem audioItem)
    {
        this.outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.hideTrackInfoLoading();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

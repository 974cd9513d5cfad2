/*
 * Removes dialog 3 from the Audio565703 activity and stops the blink, then shows dialog 2 with
 * only the item's title and description. The artist, album, year and shoutcast fields are left
 * blank.
 */
package com.soltevo.moha_lasquale;

final class Audio565703TrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio565703 activity;

    Audio565703TrackInfoRunnable(Audio565703 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.clearInfoState();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

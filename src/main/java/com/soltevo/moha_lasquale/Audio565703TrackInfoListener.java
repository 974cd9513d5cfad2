/*
 * Fills the Audio565703 activity's info fields from a TrackInfo result for one AudioItem, stops
 * the blink, removes dialog 3 and shows dialog 2. A null result blanks artist, album and year,
 * while title and description still come from the item and the shoutcast field is always blank.
 */
package com.soltevo.moha_lasquale;

final class Audio565703TrackInfoListener
    implements TrackInfoListener
{

    final AudioItem item;
    final Audio565703 activity;
    
    Audio565703TrackInfoListener(Audio565703 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopBlink();
        activity.infoTitle = item.title;
        if(trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateInfoViews();
        
        activity.showingTrackInfo = true;
        activity.clearInfoState();
        activity.showDialog(2);
    }
}

/*
 * Receives the result of a track info lookup: it closes dialog 3, takes title and description from
 * the item, and artist, album and year from the TrackInfo when there is one or empty strings when
 * it is null. It then clears the shoutcast field and the last bad HTML and shows dialog 2.
 */
package com.soltevo.moha_lasquale;

final class AudioInfoLoadedListener implements TrackInfoListener
{
	final Audio565707 owner;
	final AudioItem item;

	AudioInfoLoadedListener(Audio565707 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.setDialogImage();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearLastBadHtml();
		owner.showDialog(2);
	}
}

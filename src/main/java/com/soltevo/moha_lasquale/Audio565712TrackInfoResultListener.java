/*
 * Turns the result of one item's track info lookup into dialog 2 on the owner. Progress dialog 3
 * goes away, and the owner's fields take the item's title and description plus any artist, album
 * and year found.
 */
package com.soltevo.moha_lasquale;

final class Audio565712TrackInfoResultListener implements TrackInfoListener
{
	final Audio565712 owner;
	final AudioItem item;
	
	Audio565712TrackInfoResultListener(Audio565712 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with empty artist, album and year in place of
		// earlier values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.buildTrackInfo();
		owner.showingTrackInfo = true;
		// Here the old info dialog is removed only after the fields are set, just before
		// showDialog(2).
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}
}

/*
 * Opens info dialog 2 for one item when nothing was fetched: the progress dialog 3 is removed, the
 * old info dialog cleared, and the owner's fields set before it opens.
 */
package com.soltevo.moha_lasquale;

final class Audio565712ShowTrackInfoRunnable implements Runnable
{
	final Audio565712 owner;
	final AudioItem item;
	
	Audio565712ShowTrackInfoRunnable(Audio565712 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same steps as Audio565712TrackInfoResultListener but with nothing fetched: only title and
		// description are filled.
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// buildTrackInfo runs only after every field holds this item's values.
		owner.buildTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

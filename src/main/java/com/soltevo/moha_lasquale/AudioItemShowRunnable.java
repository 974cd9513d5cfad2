/*
 * Shows dialog 2 for an item without looking up extra info: after closing dialog 3 it uses only
 * the item's title and description and blanks the artist, album, year and shoutcast fields.
 */
package com.soltevo.moha_lasquale;

final class AudioItemShowRunnable implements Runnable
{
	final Audio565707 owner;
	final AudioItem item;

	AudioItemShowRunnable(Audio565707 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.setDialogImage();
		owner.clearLastBadHtml();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/*
 * Hands fetched metadata and its item to the owner's showTrackInfo. For errors, it stores the
 * returned HTML in the owner's lastBadHtml only for request codes -3 and -1, and ignores all other
 * codes.
 */
package com.soltevo.moha_lasquale;

final class HtmlInfoItemListener implements TrackMetadataFetcher.ItemDialogListener
{
	final Audio565712 owner;
	final AudioItem item;
	
	HtmlInfoItemListener(Audio565712 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int requestCode)
	{
		if (requestCode == -3 || requestCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}

/*
 * Passes fetched metadata with its item to the owner's track info dialog; on error codes -3 and -1
 * it keeps the returned HTML in the owner's lastBadHtml, and other codes are ignored.
 */
package com.soltevo.moha_lasquale;

final class DownloadCallbackListener implements TrackMetadataFetcher.ItemDialogListener {
	final Audio565707 owner;
	final AudioItem item;

	DownloadCallbackListener(Audio565707 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}

/*
 * Receives the result of a metadata lookup for one audio item on behalf of its owner. Errors with
 * result codes -3 and -1 keep the returned HTML on the owner, and metadata is passed to the owner
 * together with the item.
 */
package com.soltevo.moha_lasquale;

final class Audio565706ItemDialogListener
  implements TrackMetadataFetcher.ItemDialogListener
{
  final Audio565706 owner;
  final AudioItem item;

  Audio565706ItemDialogListener(Audio565706 audio, AudioItem audioItem) {
    owner = audio;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int resultCode)
  {
    // Any other result code is ignored and leaves lastBadHtml unchanged.
    if (resultCode != -3 && resultCode != -1) {
      return;
    }
    this.owner.lastBadHtml = html;
  }
  
  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    this.owner.showTrackInfo(this.item, trackMetadata);
  }
}

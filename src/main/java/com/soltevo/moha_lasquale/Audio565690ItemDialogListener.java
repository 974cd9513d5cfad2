/*
 * Passes the results of a metadata fetch for one audio item back to its owner. Metadata is applied
 * to that item; for error codes -1 and -3 the failing URL is stored as the owner's dialog text,
 * and all other codes are ignored.
 */
package com.soltevo.moha_lasquale;

    final class Audio565690ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener
    {
        final AudioItem item;
        final Audio565690 owner;

        Audio565690ItemDialogListener(Audio565690 audio, AudioItem audioItem)
        {
            owner = audio;
            item = audioItem;
        }

        @Override
        public final void onError(String badUrl, int code)
        {
            switch(code)
            {
            default:
                return;

            case -3:
            case -1:
                owner.dialogText = badUrl;
                break;
            }
        }

        @Override
        public final void onMetadata(TrackMetadata metadata)
        {
            owner.applyTrackMetadata(item, metadata);
        }
    }

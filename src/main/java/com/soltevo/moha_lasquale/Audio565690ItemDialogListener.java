package com.soltevo.moha_lasquale;

    /**
     * Dialog callback bound to one item. It stores the dialog text on the owner and forwards
     * metadata for that item.
     */
    final class Audio565690ItemDialogListener implements TrackMetadataFetcher.ItemDialogListener
    {
        final AudioItem item;
        final Audio565690 owner;

        Audio565690ItemDialogListener(Audio565690 audio565690_1, AudioItem audioitem)
        {
            owner = audio565690_1;
            item = audioitem;
        }

        @Override
        public final void onError(String s, int i)
        {
            switch(i)
            {
            default:
                return;

            // Only codes -3 and -1 store the text; other codes leave dialogText as it was.
            case -3:
            case -1:
                owner.dialogText = s;
                break;
            }
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata)
        {
            owner.applyTrackMetadata(item, trackmetadata);
        }
    }

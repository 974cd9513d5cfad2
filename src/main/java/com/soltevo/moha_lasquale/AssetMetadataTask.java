/*
 * Reads an asset track's tags in the background from a descriptor opened by the caller. It returns
 * TrackMetadata.empty() when wantsTags is false, otherwise the readTags result, and always closes
 * the descriptor.
 */
package com.soltevo.moha_lasquale;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened, and closes it.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        try {
            if (!wantsTags()) {
                return TrackMetadata.empty();
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The start offset and length limit the retriever to this asset's bytes inside the
                // packed file.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return readTags(retriever);
            } finally {
                release(retriever);
            }
        } catch (RuntimeException e) {
            // Returned rather than thrown, so the failure arrives as the task's result.
            return e;
        } finally {
            try {
                // Runs on every path, including the early empty return.
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}

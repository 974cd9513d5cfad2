package com.soltevo.moha_lasquale;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or, over the network, from an http(s) URL.
 */
final class FileMetadataTask extends MetadataTask<String> {

    FileMetadataTask(Listener listener) {
        super(listener);
    }

    FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        if (!wantsTags()) {
            return TrackMetadata.empty();
        }
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the one-argument form takes no streaming source
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            release(retriever);
        }
    }
}

package com.soltevo.moha_lasquale;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info fetches. The work runs off the main thread; its result reaches the
 * listener on the main thread, once, unless the task was cancelled. doInBackground returns a
 * TrackMetadata, a TrackInfo, or the Exception that stopped it.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    interface Listener {

        /** Null or {@link TrackMetadata#empty()}: nothing found. */
        void onMetadataReady(TrackMetadata metadata);

        /**
         * The fetch failed, or the server answered a page that is no status page. Listeners that
         * do not take it get onMetadataReady(null), so every screen still shows its dialog.
         */
        default void onMetadataError(Exception e) {
            onMetadataReady(null);
        }
    }

    private final Listener listener;
    private final TrackInfoListener trackInfoListener;

    MetadataTask(Listener listener) {
        this.listener = listener;
        this.trackInfoListener = null;
    }

    MetadataTask(TrackInfoListener trackInfoListener) {
        this.listener = null;
        this.trackInfoListener = trackInfoListener;
    }

    /**
     * True when the listener wants the tags. A MetadataTask.Listener takes stream status only,
     * which a file has none of: the file tasks give it {@link TrackMetadata#empty()}.
     */
    boolean wantsTags() {
        return trackInfoListener != null;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (result instanceof Exception) {
            listener.onMetadataError((Exception) result);
        } else {
            listener.onMetadataReady((TrackMetadata) result);
        }
    }
}

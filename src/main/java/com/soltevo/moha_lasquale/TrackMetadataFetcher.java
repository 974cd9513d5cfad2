package com.soltevo.moha_lasquale;

/**
 * Holder of the listener of the older track-info flow, kept by the helper classes. Nothing fetches
 * through it any more: the screens use {@link HtmlInfoTask}.
 */
final class TrackMetadataFetcher {

    interface ItemDialogListener {

        void onMetadata(TrackMetadata metadata);

        /** Codes -1 and -3: the server at badUrl (the stream URL) gave a page that is no status page. */
        void onError(String badUrl, int code);
    }
}

package com.soltevo.moha_lasquale;

/**
 * What a live stream's server says about itself on its status page: the song now playing, whether
 * the stream is on air, the listener counts and the bitrate. Immutable. {@link #empty()} is the one
 * "nothing known" value; callers compare with it by reference.
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String description;

    // != 0 means the stream is on air
    final int onlineStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    /** The arguments come in the order of the status page. */
    TrackMetadata(String description, int currentListeners, int onlineStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate) {
        this.description = description;
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song title now playing; never null, "" when the server names none. */
    String getDescription() {
        return description;
    }
}

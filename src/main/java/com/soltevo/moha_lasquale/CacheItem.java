package com.soltevo.moha_lasquale;

/**
 * One entry of the audio cache: the track's state, whether its file is fully downloaded, the
 * file's path and the download progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * The entry given for a key the cache does not hold. It is shared, so callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

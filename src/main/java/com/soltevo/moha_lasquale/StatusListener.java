package com.soltevo.moha_lasquale;

/**
 * Told every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void setStatus(String key, CacheItem.CacheState status);
}

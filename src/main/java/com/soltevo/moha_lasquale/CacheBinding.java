package com.soltevo.moha_lasquale;

/**
 * What a bound client may change on the track cache: the state and progress of an entry.
 */
public interface CacheBinding {
    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);
}

package com.pelralor.acc;

/**
 * Told by AudioCacheMap.setStatus of every status change of an entry.
 */
public interface StatusListener
{
    void onStatusChanged( String key, CacheItem.Status status );
}

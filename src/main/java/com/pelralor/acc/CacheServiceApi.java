package com.pelralor.acc;

/**
 * The type under which the screens keep the cache service. AudioCacheService implements it; the
 * screens call the service's members through AudioCacheService itself.
 */
public interface CacheServiceApi
{
}

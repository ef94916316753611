package com.pelralor.acc;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the item's state (download and playback share one value set),
 * the keep flag (the file is downloaded and kept), the absolute path of its file, the download
 * progress and the stored playback position. AudioCacheMap hands out copies.
 */
public class CacheItem implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    public boolean cached;
    public String path;
    public int progress;
    public int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    @Override
    protected CacheItem clone()
    {
        try
        { return (CacheItem) super.clone(); }
        catch( CloneNotSupportedException e )
        { throw new AssertionError( e ); }
    }
}

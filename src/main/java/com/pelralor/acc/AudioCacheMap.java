package com.pelralor.acc;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The audio cache: a map from an item's uri (the key) to its CacheItem, kept in an app-private
 * file that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write. It is used
 * from several threads, so every access holds its lock. The setters create a missing entry.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    public interface DeleteListener
    {
        void onFileDeleted( String key, String path, boolean deleted );
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    transient DeleteListener deleteListener;
    transient StatusListener statusListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap( DeleteListener deleteListener )
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map kept in the app-private file filename.
     */
    static AudioCacheMap read( Context context, String filename ) throws IOException, ClassNotFoundException
    {
        try( ObjectInputStream in = new ObjectInputStream( context.openFileInput( filename ) ) )
        {
            return (AudioCacheMap) in.readObject();
        }
    }

    /**
     * Writes the map into the app-private file filename. Holding the lock, so the map can't change
     * while it is written.
     */
    synchronized void write( Context context, String filename ) throws IOException
    {
        try( ObjectOutputStream out = new ObjectOutputStream( context.openFileOutput( filename, Context.MODE_PRIVATE ) ) )
        {
            out.writeObject( this );
        }
    }

    private CacheItem entry( String key )
    {
        CacheItem item = items.get( key );

        if( item == null )
        {
            item = new CacheItem();
            items.put( key, item );
        }

        return item;
    }

    public synchronized boolean isTracked( String key )
    {
        return items.containsKey( key );
    }

    public synchronized boolean isCached( String key )
    {
        CacheItem item = items.get( key );

        return item != null && item.cached;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an untracked key.
     */
    public synchronized CacheItem getItem( String key )
    {
        CacheItem item = items.get( key );

        return item != null ? item.clone() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus( String key )
    {
        CacheItem item = items.get( key );

        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /**
     * The path of a tracked key's file. The screens also pass a path they read from an item, which
     * is no key and comes back as it is.
     */
    public synchronized String getPath( String key )
    {
        CacheItem item = items.get( key );

        return item != null ? item.path : key;
    }

    /**
     * Tells the status listener of every change, outside the lock.
     */
    public void setStatus( String key, CacheItem.Status status )
    {
        synchronized( this )
        {
            entry( key ).state = status;
        }

        StatusListener listener = statusListener;

        if( listener != null )
            listener.onStatusChanged( key, status );
    }

    public synchronized void setFlag( String key, boolean cached )
    {
        entry( key ).cached = cached;
    }

    public synchronized void setPath( String key, String path )
    {
        entry( key ).path = path;
    }

    public synchronized void setProgress( String key, int progress )
    {
        entry( key ).progress = progress;
    }

    public synchronized void setPosition( String key, int position )
    {
        entry( key ).position = position;
    }

    /**
     * The downloaded files live on the shared storage, in the app's own folder there.
     */
    public String getCacheDirectory()
    {
        return new File( Environment.getExternalStorageDirectory(), "Android/data/com.pelralor.acc/cache/audio" ).getAbsolutePath();
    }

    /**
     * The same uri always gets the same file: the hash of the uri keeps two uris with the same
     * last segment apart, and the segment keeps the name readable.
     */
    public String createTargetPath( String key )
    {
        String name = Uri.parse( key ).getLastPathSegment();

        name = name == null ? "" : name.replaceAll( "[^\\w.-]", "_" );

        return new File( getCacheDirectory(), Integer.toHexString( key.hashCode() ) + "_" + name ).getAbsolutePath();
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins.
     */
    public void mergeFrom( AudioCacheMap other )
    {
        HashMap<String, CacheItem> entries;

        synchronized( other )
        {
            entries = new HashMap<>( other.items );
        }

        synchronized( this )
        {
            items.putAll( entries );
        }
    }
}

package com.pelralor.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, its file PATH) in a cache file that isn't the
 * current one, AUDIO_CACHE_FILENAME, and writes that file, on a worker thread. The map comes from
 * AudioCacheService's registry, else from the file, else it starts empty. The reply, SAVED or
 * ERROR, carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        AudioCacheSaver.startForeground( this );

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.example.acc.extra.AUDIO_CACHE_FILENAME" );
        String key = intent.getStringExtra( "com.example.acc.extra.KEY" );
        String result = "ERROR";

        if( "com.example.acc.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap( filename );

                if( map == null )
                {
                    try
                    { map = AudioCacheMap.read( this, filename ); }
                    catch( FileNotFoundException e )
                    { map = new AudioCacheMap( null ); }
                }

                map.setFlag( key, true );
                map.setPath( key, intent.getStringExtra( "com.example.acc.extra.PATH" ) );
                map.setStatus( key, CacheItem.Status.DOWNLOADED );
                map.write( this, filename );
                result = "SAVED";
            }
            catch( Exception ignored )
            {}
        }

        Intent reply = new Intent( "com.example.acc.AudioCacheUpdater.broadcast." + result );

        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtras( intent );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }
}

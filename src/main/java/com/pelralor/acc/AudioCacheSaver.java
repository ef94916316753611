package com.pelralor.acc;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that cache file, on a
 * worker thread, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground
 * service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they write a cache
     * file, on the channel that AudioCacheService creates.
     */
    static void startForeground( Service service )
    {
        service.startForeground( R.id.audio_cache_save_notification,
                new NotificationCompat.Builder( service, AudioCacheService.NOTIFICATION_CHANNEL_ID )
                        .setContentTitle( service.getString( R.string.audio_manager_notification_channel ) )
                        .setSmallIcon( android.R.drawable.stat_notify_sync )
                        .build() );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        startForeground( this );

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );
        String result = "ERROR";

        try
        {
            AudioCacheService.getCacheMap( filename ).write( this, filename );
            result = "SAVED";
        }
        catch( Exception ignored )
        {}

        Intent reply = new Intent( "com.example.acc.AudioCacheSaver.broadcast." + result );

        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.example.acc.extra.FILENAME", filename );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }
}

package com.pelralor.acc;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME on a worker thread and registers its map with
 * AudioCacheService.putCacheMap before it broadcasts LOADED; FILE_NOT_FOUND and ERROR tell of a
 * missing or unreadable file. Each reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.example.acc.extra.FILENAME" );
        String result;

        try
        {
            AudioCacheService.putCacheMap( filename, AudioCacheMap.read( this, filename ) );
            result = "LOADED";
        }
        catch( FileNotFoundException e )
        {
            result = "FILE_NOT_FOUND";
        }
        catch( Exception e )
        {
            result = "ERROR";
        }

        Intent reply = new Intent( "com.example.acc.AudioCacheLoader.broadcast." + result );

        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.example.acc.extra.FILENAME", filename );
        reply.putExtra( "com.example.acc.extra.MERGE_AND_DELETE", intent.getBooleanExtra( "com.example.acc.extra.MERGE_AND_DELETE", false ) );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
    }
}

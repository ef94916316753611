/*
 * Each start request either sets the cancel flag of its uri's download or queues a new download on
 * the single worker thread. The download's flag is kept in the map under its uri. Every request
 * also queues a stopSelf for its own start id behind the work it added. download runs on the
 * worker and reports each step through reply, writing to a ".part" file and renaming it at the
 * end. It removes its own map entry when it finishes, however it ends.
 */
package com.pelralor.acc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI into TO_PATH for AudioCacheService, one request after another on a worker
 * thread. Every reply is a local broadcast that carries the request's extras: DOWNLOADING,
 * PROGRESS (with PROGRESS_BYTES and TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). The file is written beside TO_PATH and takes its name only when complete. A
 * CANCEL request stops its uri's download, whether running or still waiting.
 */
public class FileDownloader extends Service
{
    /**
     * reply appends the reply name to this prefix to form the broadcast action, e.g. BROADCAST +
     * "PROGRESS".
     */
    private static final String BROADCAST = "com.example.acc.FileDownloader.broadcast.";

    /**
     * One thread, so downloads run in the order they arrive, and each stopSelf runs only after the
     * tasks queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The cancel flag of every download that is running or waiting, by uri. */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand( final Intent intent, int flags, final int startId )
    {
        // Cancel and download requests are both keyed by this uri.
        String uri = intent.getStringExtra( "com.example.acc.extra.FROM_URI" );

        if( "com.example.acc.FileDownloader.action.CANCEL".equals( intent.getAction() ) )
        {
            // A cancel for a uri with no entry does nothing; a flag that is set is seen either
            // before the download starts or between buffer reads.
            AtomicBoolean cancelled = uri == null ? null : downloads.get( uri );

            if( cancelled != null )
                cancelled.set( true );
        }
        else if( uri != null )
        {
            final AtomicBoolean cancelled = new AtomicBoolean();

            // A second request for the same uri replaces the entry, so a later cancel reaches only
            // the newest download.
            downloads.put( uri, cancelled );

            worker.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    download( intent, cancelled );
                }
            } );
        }

        // Queued behind the downloads, so the service stops once the last request is done.
        worker.execute( new Runnable()
        {
            @Override
            public void run()
            {
                stopSelf( startId );
            }
        } );

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdownNow interrupts the running task and drops the queued ones, including their
        // stopSelf calls.
        worker.shutdownNow();

        super.onDestroy();
    }

    private void reply( String name, Intent request, Intent extras )
    {
        Intent intent = new Intent( BROADCAST + name );

        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The request's extras are copied into every reply, so a receiver can match a reply to its
        // request by FROM_URI or TO_PATH.
        intent.putExtras( request );

        if( extras != null )
            intent.putExtras( extras );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
    }

    private void replyError( Intent request, String message )
    {
        reply( "ERROR", request, new Intent().putExtra( "com.example.acc.extra.ERROR_MESSAGE", message ) );
    }

    private void download( Intent request, AtomicBoolean cancelled )
    {
        String uri = request.getStringExtra( "com.example.acc.extra.FROM_URI" );
        // TO_PATH must be set; the ".part" file sits beside it in the same folder.
        File target = new File( request.getStringExtra( "com.example.acc.extra.TO_PATH" ) );
        File part = new File( target.getPath() + ".part" );
        HttpURLConnection connection = null;

        try
        {
            // Cancelled while it was still waiting in the queue.
            if( cancelled.get() )
            {
                reply( "CANCELLED", request, null );
                return;
            }

            reply( "DOWNLOADING", request, null );

            // An existing target counts as done unless OVERWRITE is true.
            if( target.exists() && ! request.getBooleanExtra( "com.example.acc.extra.OVERWRITE", false ) )
            {
                reply( "DOWNLOADED", request, null );
                return;
            }

            connection = (HttpURLConnection) new URL( uri ).openConnection();

            String accept = request.getStringExtra( "com.example.acc.extra.ACCEPT_HEADER" );

            if( accept != null )
                connection.setRequestProperty( "Accept", accept );

            int code = connection.getResponseCode();

            // Any code other than 200, e.g. 206 or 404, is an error.
            if( code != HttpURLConnection.HTTP_OK )
            {
                replyError( request, uri + ": HTTP " + code );
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra( "com.example.acc.extra.UNACCEPTABLE_MIME_TYPES" );

            // The type is cut at ";", trimmed and lower-cased, e.g. "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; the list entries must be lower case to match.
            if( type != null && unacceptable != null
                    && unacceptable.contains( type.split( ";" )[0].trim().toLowerCase( Locale.ROOT ) ) )
            {
                replyError( request, uri + ": " + type );
                return;
            }

            // getContentLength is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;

            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( part ) )
            {
                byte[] buffer = new byte[65536];
                int count;

                // The flag is checked before each read, and one PROGRESS reply goes out per buffer
                // read of up to 64 KiB.
                while( ! cancelled.get() && ( count = in.read( buffer ) ) >= 0 )
                {
                    out.write( buffer, 0, count );
                    done += count;

                    reply( "PROGRESS", request, new Intent()
                            .putExtra( "com.example.acc.extra.PROGRESS_BYTES", done )
                            .putExtra( "com.example.acc.extra.TOTAL_BYTES", total ) );
                }
            }

            // On cancel the partial file is deleted and the target is left as it was.
            if( cancelled.get() )
            {
                part.delete();
                reply( "CANCELLED", request, null );
            }
            else if( part.renameTo( target ) )
                reply( "DOWNLOADED", request, null );
            else
                replyError( request, uri + ": " + target );
        }
        catch( IOException e )
        {
            // This also covers write failures, so no ".part" file is left behind.
            part.delete();
            replyError( request, uri + ": " + e.getMessage() );
        }
        finally
        {
            if( connection != null )
                connection.disconnect();

            // The two-argument remove deletes the entry only while it still holds this flag, so a
            // newer request's entry stays.
            downloads.remove( uri, cancelled );
        }
    }
}

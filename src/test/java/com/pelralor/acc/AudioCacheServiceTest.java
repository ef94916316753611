/*
 * Tests AudioCacheService in isolation, with a JDK HTTP server on a free local port serving a
 * fixed 200000-byte body. The body is sent as audio, as HTML, or as audio that stalls after its
 * first 1000 bytes until the release latch opens. Intents the app starts are queued by Robolectric
 * and pumped by hand: the cache service's own intents go to the instance under test, while its
 * helper services are built once and reused. Other starts, such as autoplay, are only recorded.
 * await alternates between idling the main looper and pumping until a condition holds. Tests then
 * check cache status, files on disk, broadcasts and saved cache maps.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens drive it, with its helper services pumped by hand and the
 * audio served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Filled in setUp with a byte pattern that repeats every 256 bytes, for example index 300
     * holds 44, so a dropped or misplaced chunk shows up in assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[200000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow handler after its first 1000 bytes; tests count it down to let the transfer
     * finish, and tearDown does the same so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch( 1 );
    /**
     * One controller per helper class name, so every later intent for that helper reaches the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Starts that belong to no cache service are recorded here for tests to inspect.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised for every start delivered, so each onStartCommand call gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException
    {
        for( int i = 0; i < AUDIO.length; i++ )
            AUDIO[i] = (byte) i;

        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 leaves the
        // queue length to the system default.
        server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
        server.createContext( "/track.mp3", exchange -> send( exchange, "audio/mpeg", false ) );
        server.createContext( "/slow.mp3", exchange -> send( exchange, "audio/mpeg", true ) );
        server.createContext( "/page.mp3", exchange -> send( exchange, "text/html; charset=utf-8", false ) );
        server.start();

        startCacheService();
    }

    /** The services are shared with the next test (broadcasts, cache registry) until destroyed. */
    @After
    public void tearDown()
    {
        controller.destroy();

        for( ServiceController<? extends Service> helper : helpers.values() )
            helper.destroy();

        // Counting down here frees any slow handler still waiting, so stopping the server does not
        // leave a blocked thread behind.
        release.countDown();
        server.stop( 0 );
    }

    private void startCacheService()
    {
        controller = Robolectric.buildService( AudioCacheService.class ).create();
        service = controller.get();
    }

    /** Sends AUDIO; a slow answer stops after its first part until the test releases it. */
    private void send( HttpExchange exchange, String type, boolean slow ) throws IOException
    {
        exchange.getResponseHeaders().set( "Content-Type", type );
        // The full length is declared up front, so a slow answer stalls partway through a
        // fixed-length body.
        exchange.sendResponseHeaders( 200, AUDIO.length );

        try( OutputStream out = exchange.getResponseBody() )
        {
            out.write( AUDIO, 0, 1000 );
            out.flush();

            // The wait is capped at 10 seconds, so a test that never releases still lets the
            // handler finish.
            if( slow )
                release.await( 10, TimeUnit.SECONDS );

            out.write( AUDIO, 1000, AUDIO.length - 1000 );
        }
        catch( InterruptedException e )
        {
            throw new IOException( e );
        }
    }

    private String url( String path )
    {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts every service the app asked for: the cache's helpers, each kept as one instance. */
    private void pump() throws ClassNotFoundException
    {
        Intent intent;

        while( ( intent = shadowOf( app ).getNextStartedService() ) != null )
        {
            String name = intent.getComponent().getClassName();

            // This equality check must come first, because the cache service's own class name also
            // starts with the helper prefix; without it a second cache service would be built.
            if( name.equals( AudioCacheService.class.getName() ) )
                service.onStartCommand( intent, 0, ++startId );
            else if( name.startsWith( "com.pelralor.acc.AudioCache" ) || name.endsWith( ".FileDownloader" ) )
            {
                ServiceController<? extends Service> helper = helpers.get( name );

                if( helper == null )
                {
                    helper = Robolectric.buildService( Class.forName( name ).asSubclass( Service.class ) ).create();
                    helpers.put( name, helper );
                }

                // Each start gets a fresh start id, including starts for helpers that already
                // exist.
                helper.withIntent( intent ).startCommand( 0, ++startId );
            }
            else
                otherStarts.add( intent );
        }
    }

    private void await( BooleanSupplier condition ) throws Exception
    {
        // Fails after 20 seconds, which is long enough for transfers that go through the looper
        // and the helper services.
        long end = System.currentTimeMillis() + 20000;

        while( true )
        {
            // Posted work runs before the pump, so starts queued by main-thread callbacks are
            // picked up on the same round.
            shadowOf( Looper.getMainLooper() ).idle();
            pump();

            if( condition.getAsBoolean() )
                return;
            if( System.currentTimeMillis() > end )
                fail( "timed out" );

            // The short sleep gives the server and any download threads time to make progress
            // between polls.
            Thread.sleep( 10 );
        }
    }

    /** What a screen sends when the service isn't bound. */
    private void startService( String action, String uri, PendingIntent autoplay )
    {
        // Goes through app.startService, so it is delivered only when pump runs.
        Intent intent = new Intent( "com.sampleapp.acc.AudioCache.action." + action, null, app, AudioCacheService.class );

        intent.putExtra( "com.sampleapp.acc.extra.FROM_URI", uri );

        // The two autoplay extras are added together, and only when a pending intent is given.
        if( autoplay != null )
        {
            intent.putExtra( "com.sampleapp.acc.extra.AUTOPLAY", true );
            intent.putExtra( "com.sampleapp.acc.extra.AUTOPLAY_INTENT", autoplay );
        }

        app.startService( intent );
    }

    /** Collects AudioCacheService's broadcasts of one kind. */
    private List<Intent> broadcasts( String action )
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter( action );

        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match.
        filter.addCategory( Intent.CATEGORY_DEFAULT );

        LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                received.add( intent );
            }
        }, filter );

        // The list is filled as broadcasts are delivered, so callers poll it inside await.
        return received;
    }

    private CacheItem.Status status( String uri )
    {
        return service.getItem( uri ).state;
    }

    private String download( String path ) throws Exception
    {
        String uri = url( path );

        startService( "DOWNLOAD", uri, null );
        // Returns only once the entry reports DOWNLOADED, so callers can read its path and file
        // right away.
        await( () -> status( uri ) == CacheItem.Status.DOWNLOADED );

        return uri;
    }

    @Test
    public void downloadIntentPutsTheFileIntoTheCache() throws Exception
    {
        String uri = download( "/track.mp3" );

        File file = new File( service.getItemPath( uri ) );

        assertTrue( service.isCached( uri ) );
        // The file must sit directly in the cache map's directory.
        assertEquals( new File( service.cacheMap.getCacheDirectory() ), file.getParentFile() );
        assertArrayEquals( AUDIO, Files.readAllBytes( file.toPath() ) );
        // No partial file may remain once the download has finished.
        assertFalse( new File( file.getPath() + ".part" ).exists() );

        // Asked for again, the cached file goes out as no download, and the service leaves the
        // foreground at once.
        assertTrue( service.download( uri ) );
        // The foreground state is checked right after the call, with no looper idling, because it
        // must end at once.
        assertTrue( shadowOf( service ).isForegroundStopped() );

        // A screen that selects its cache file only now keeps the entry.
        service.selectFile( "selected_after_download.dat" );
        // Selecting a different cache file after the download must not drop the entry already
        // cached.
        assertTrue( service.isCached( uri ) );
    }

    @Test
    public void downloadWithAutoplayFiresItsPendingIntent() throws Exception
    {
        // This intent targets AudioService, whose class name does not match the helper prefix, so
        // pump records it in otherStarts rather than running it.
        Intent play = new Intent( "com.sampleapp.acc.audio.action.PLAY" ).setClassName( app, "com.pelralor.acc.AudioService" );
        String uri = url( "/track.mp3" );

        startService( "DOWNLOAD", uri, PendingIntent.getService( app, 7, play, PendingIntent.FLAG_IMMUTABLE ) );
        await( () -> status( uri ) == CacheItem.Status.DOWNLOADED );

        // Exactly one such start is expected, so the autoplay intent fires once per download.
        assertEquals( 1, otherStarts.size() );
        assertEquals( play.getAction(), otherStarts.get( 0 ).getAction() );
    }

    @Test
    public void mapIsSavedAndLoadedBack() throws Exception
    {
        // Registered before the download starts, so the save broadcast cannot be missed.
        List<Intent> saved = broadcasts( AudioCacheService.broadcast.SAVED );

        service.selectFile( "saved_cache.dat" );
        String uri = download( "/track.mp3" );

        // The last download ending saves the changed map.
        await( () -> ! saved.isEmpty() );
        controller.destroy();
        // Putting null under the file name clears the map left by the first instance, so the entry
        // seen after the restart has to come from the saved file.
        AudioCacheService.putCacheMap( "saved_cache.dat", null );

        startCacheService();
        service.selectFile( "saved_cache.dat" );
        // Loading is asynchronous, so the test waits until the new instance tracks the URI before
        // checking it.
        await( () -> service.isTracked( uri ) );

        assertTrue( service.isCached( uri ) );
        assertEquals( CacheItem.Status.DOWNLOADED, status( uri ) );
    }

    @Test
    public void deleteIntentRemovesTheFileAndItsEntry() throws Exception
    {
        String uri = download( "/track.mp3" );
        File file = new File( service.getItemPath( uri ) );

        startService( "DELETE", uri, null );
        await( () -> ! service.isCached( uri ) );

        assertFalse( file.exists() );
        // After a delete the entry is kept but returns to READY, and it is no longer marked as
        // cached.
        assertEquals( CacheItem.Status.READY, status( uri ) );
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception
    {
        String uri = url( "/slow.mp3" );

        startService( "DOWNLOAD", uri, null );
        // The stalled server holds the transfer in DOWNLOADING, so the cancel is sure to arrive
        // mid-transfer.
        await( () -> status( uri ) == CacheItem.Status.DOWNLOADING );
        service.cancelDownload( uri );
        // Starts made by the cancel are delivered before the body is released, so the cancel takes
        // effect before the rest of the data arrives.
        pump();
        release.countDown();
        await( () -> status( uri ) == CacheItem.Status.CANCELLED );

        File file = new File( service.getItemPath( uri ) );

        assertFalse( service.isCached( uri ) );
        assertFalse( file.exists() );
        assertFalse( new File( file.getPath() + ".part" ).exists() );
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception
    {
        String uri = url( "/page.mp3" );

        startService( "DOWNLOAD", uri, null );
        // The HTML content type alone makes the download end in ERROR, even though the body is the
        // same as the audio one.
        await( () -> status( uri ) == CacheItem.Status.ERROR );

        assertFalse( service.isCached( uri ) );
        assertFalse( new File( service.getItemPath( uri ) ).exists() );
    }

    @Test
    public void mergeAndDeleteAbsorbsAnotherCacheFileOnce() throws Exception
    {
        // A map built by hand and written under another file name stands for the other cache to be
        // absorbed.
        AudioCacheMap old = new AudioCacheMap( null );
        File oldFile = app.getFileStreamPath( "Audio453985_cache.dat" );

        old.setFlag( "http://localhost/old.mp3", true );
        old.write( app, oldFile.getName() );

        service.selectFile( "audio_cache.dat" );
        service.setItemFlag( "http://localhost/new.mp3", true );
        service.mergeAndDelete( oldFile.getName() );
        // Both conditions are needed, since the merge imports the entry and deletes the old file
        // as separate steps.
        await( () -> service.isTracked( "http://localhost/old.mp3" ) && ! oldFile.exists() );

        assertTrue( service.isCached( "http://localhost/old.mp3" ) );
        assertTrue( service.isCached( "http://localhost/new.mp3" ) );

        // The absorbed file is marked, so it isn't asked for again.
        service.mergeAndDelete( oldFile.getName() );
        // The earlier awaits drained the start queue, so any service started by the second merge
        // would show up here.
        assertNull( shadowOf( app ).getNextStartedService() );
    }

    @Test
    public void downloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception
    {
        List<Intent> downloaded = broadcasts( AudioCacheService.broadcast.DOWNLOADED );
        String uri = url( "/slow.mp3" );

        // The download starts while the first file is selected, and the switch to the second file
        // happens while the server holds the transfer.
        service.selectFile( "first_cache.dat" );
        startService( "DOWNLOAD", uri, null );
        await( () -> status( uri ) == CacheItem.Status.DOWNLOADING );
        service.selectFile( "second_cache.dat" );
        release.countDown();
        await( () -> ! downloaded.isEmpty() );

        // The first file is read straight from disk, so the check does not rely on any map the
        // service has in memory.
        CacheItem item = AudioCacheMap.read( app, "first_cache.dat" ).getItem( uri );

        // The service now reads from the second file, which never had this URI.
        assertFalse( service.isTracked( uri ) );
        assertTrue( item.cached );
        assertEquals( CacheItem.Status.DOWNLOADED, item.state );
        assertTrue( new File( item.path ).exists() );
    }
}

/*
 * Runs the same intent-handling checks against six playlist manager services. Each parameter set
 * supplies that manager's action and broadcast prefix, its service class, and a static setter and
 * getter for the playlist it holds. setUp builds the service, clears that playlist and registers a
 * receiver that collects the result broadcasts into received. Each test then calls onHandleIntent
 * directly, drains the main looper, and checks the broadcasts by position. Indices keep growing
 * across the requests of one test, and tearDown clears the held playlist so the next run starts
 * empty.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelralor.acc.AudioItem.TrackType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each playlist manager's LOAD, EXPAND, SAVE and CANCEL, through its own onHandleIntent and onStartCommand. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Playlist file in the app's files directory; every request names it as FILENAME, and the
     * tests' own saves and loads use it too.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * The {0} name labels each run with the manager's number, so a failure shows which manager it
     * came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            manager("453981", "com.example.acc", Audio453981_PlaylistManager.class,
                    Audio453981_PlaylistManager::setCurrentPlaylist, Audio453981_PlaylistManager::getCurrentPlaylist),
            manager("453983", "com.example.acc", Audio453983_PlaylistManager.class,
                    Audio453983_PlaylistManager::setCurrentPlaylist, Audio453983_PlaylistManager::getCurrentPlaylist),
            manager("453985", "com.sampleapp.acc", Audio453985_PlaylistManager.class,
                    Audio453985_PlaylistManager::setLoadedPlaylist, Audio453985_PlaylistManager::getLoadedPlaylist),
            manager("453987", "com.sampleapp.acc", Audio453987_PlaylistManager.class,
                    Audio453987_PlaylistManager::setCurrentPlaylist, Audio453987_PlaylistManager::getCurrentPlaylist),
            manager("453989", "com.sampleapp.acc", Audio453989_PlaylistManager.class,
                    Audio453989_PlaylistManager::setCurrentPlaylist, Audio453989_PlaylistManager::getCurrentPlaylist),
            manager("453991", "com.sampleapp.acc", Audio453991_PlaylistManager.class,
                    Audio453991_PlaylistManager::setCurrentPlaylist, Audio453991_PlaylistManager::getCurrentPlaylist),
        });
    }

    /**
     * Packs one manager's parameters in the order the constructor takes them; the setter and
     * getter must be static, since neither takes a receiver.
     */
    private static Object[] manager(String number, String prefix, Class<? extends IntentService> type,
            Consumer<Playlist> setter, Supplier<Playlist> getter) {
        return new Object[] { number, prefix, type, setter, getter };
    }

    private final String number;
    private final String prefix;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;

    private Context context;
    private IntentService manager;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String number, String prefix, Class<? extends IntentService> type,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.number = number;
        this.prefix = prefix;
        this.type = type;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(type).create().get();
        // The held playlist is static, so without this a previous run could leave it set; the
        // EXPAND error test and the first SAVE both need it to be null.
        setCurrent.accept(null);
        // Only these five actions are recorded, so the size checks count nothing else this manager
        // might broadcast.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(broadcast(name));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        setCurrent.accept(null);
    }

    private String broadcast(String name) {
        // For 453985 this gives its prefix followed by
        // ".Audio453985.PlaylistManager.broadcast.PLAYLIST_LOADED".
        return prefix + ".Audio" + number + ".PlaylistManager.broadcast." + name;
    }

    private String extra(String name) {
        // Extra names carry only the prefix and not the number, so managers that share a prefix
        // also share extra names.
        return prefix + ".PlaylistManager.extra." + name;
    }

    private Intent request(String action) {
        // An explicit intent to the service class, with an action built like the broadcast names;
        // FILE is attached to every request, including EXPAND and CANCEL.
        Intent intent = new Intent(prefix + ".Audio" + number + ".PlaylistManager.action." + action, null,
                context, type);
        return intent.putExtra(extra("FILENAME"), FILE);
    }

    /** Runs the request as the worker thread would and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is looked up there and opened by
        // reflection; invoking it dispatches to the manager's override on this thread.
        java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts sent with sendBroadcast reach receivers through the main looper, so
        // they only land in received once the looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is shared for the whole test, so it still holds the broadcasts from earlier
        // requests.
        return received;
    }

    /**
     * A null status skips the STATUS check; the success broadcasts are checked this way.
     */
    private void assertBroadcast(int index, String name, String status) {
        Intent intent = received.get(index);
        assertEquals(broadcast(name), intent.getAction());
        if (status != null)
            assertEquals(status, intent.getStringExtra(extra("STATUS")));
    }

    /**
     * Writes a one-track playlist to FILE, so the file's modification time is now.
     */
    private Playlist savedPlaylist() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "screen" + number;
        playlist.items.add(new AudioItem("tone_1.wav", "Tone", "A tone", TrackType.ASSET));
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        return playlist;
    }

    @Test
    public void loadSendsFreshPlaylistAndRefusesStaleOrMissingFile() throws Exception {
        savedPlaylist();
        // A maximum age of 86400000 ms, which is one day, admits the file that was just written.
        handle(request("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), 86400000L));
        assertEquals(1, received.size());
        assertBroadcast(0, "PLAYLIST_LOADED", null);
        assertEquals("screen" + number, received.get(0).getStringExtra(extra("PLAYLIST_ID")));
        assertEquals("tone_1.wav", getCurrent.get().getUri(0));

        File file = context.getFileStreamPath(FILE);
        // Backdating the file by two days puts it past that one-day limit, so the same request now
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(request("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), 86400000L));
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "STALE");

        // With no maximum age, the same old file loads.
        handle(request("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), 0L));
        assertBroadcast(2, "PLAYLIST_LOADED", null);

        assertTrue(file.delete());
        // With the file deleted and no maximum age given, the load reports NOT_FOUND.
        handle(request("LOAD"));
        assertBroadcast(3, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A file that is not a playlist ends the loading as an error.
        Files.write(file.toPath(), "{not json".getBytes("UTF-8"));
        handle(request("LOAD"));
        assertBroadcast(4, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void expandBuildsTracksFromResourcesAndRemotePlaylistThenSaves() throws Exception {
        // Closing the support object stops the file server even if a step throws.
        try (ScreenTestSupport servers = new ScreenTestSupport()) {
            servers.startFileServer();
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.path = "Audio" + number + "/playlist_880507_739462_" + number;
            builder.ownerClassName = "screen" + number;
            // Expansion works on the playlist the manager already holds, so that playlist is set
            // before the request.
            setCurrent.accept(builder.build());
            Intent intent = request("EXPAND").putExtra(extra("SAVE_AFTER_EXPANDING"), true);
            for (String name : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
                // For TRACK_TYPES this gives "track_types", then "types", and so "Audio" + number
                // + "_track_types"; for FILES it gives "Audio" + number + "_track_files".
                String array = "Audio" + number + "_track_" + name.toLowerCase().replace("track_", "");
                intent.putExtra(extra(name + "_RES_ID"),
                        context.getResources().getIdentifier(array, "array", context.getPackageName()));
            }
            handle(intent);
        }
        // SAVE_AFTER_EXPANDING makes the expansion followed by a save, and the order of the two
        // broadcasts is checked.
        assertEquals(2, received.size());
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertEquals("screen" + number, received.get(0).getStringExtra(extra("PLAYLIST_ID")));
        assertBroadcast(1, "PLAYLIST_SAVED", null);

        Playlist expanded = getCurrent.get();
        assertEquals("Audio" + number + "/playlist_880507_739462_" + number, expanded.folder);
        // The tracks come in a fixed order: two local tones, a remote file, the stream at index 3,
        // and then the two tracks read from the remote playlist.
        assertEquals(Arrays.asList("tone_1.wav", "tone_2.wav", "http://localhost:8765/remote_tone.wav",
                "http://localhost:8766/", "http://localhost:8765/playlist_tone_1.wav",
                "http://localhost:8765/playlist_tone_2.wav"), uris(expanded));
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals("Playlist tone 2", expanded.getItem(5).title);

        // Reloading FILE shows that the save wrote the expanded tracks in the same order.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals(uris(expanded), uris(loader.getPlaylist(context)));
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        // setUp left the held playlist null, so there is nothing to expand.
        handle(request("EXPAND"));
        assertBroadcast(0, "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        // With no held playlist, SAVE reports an error instead of writing.
        handle(request("SAVE"));
        assertBroadcast(0, "ERROR", "ERROR_SAVING");

        Playlist playlist = new Playlist();
        playlist.id = "saved" + number;
        setCurrent.accept(playlist);
        handle(request("SAVE"));
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        // The saved broadcast echoes the file name it wrote.
        assertEquals(FILE, received.get(1).getStringExtra(extra("FILENAME")));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, FILE);
        assertEquals("saved" + number, loader.getPlaylist(context).id);
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() throws Exception {
        savedPlaylist();
        // CANCEL goes through onStartCommand rather than onHandleIntent, so it takes effect before
        // the later requests are handled.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        handle(request("LOAD"));
        assertBroadcast(0, "ERROR", "CANCELLED_LOADING");

        // A playlist is set so that EXPAND ends by cancellation rather than by having no playlist.
        setCurrent.accept(new Playlist.PlaylistExpander("screen", "title").build());
        handle(request("EXPAND"));
        assertBroadcast(1, "ERROR", "CANCELLED_EXPANDING");
        // Cancelled requests send only their ERROR broadcast, nothing more.
        assertEquals(2, received.size());
    }

    /**
     * Collects each item's URI in index order, so two playlists can be compared with one equals.
     */
    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getUri(i));
        return uris;
    }
}

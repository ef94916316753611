/*
 * Exercises the Playlist model and AudioItem directly, without any manager service. It covers
 * saving and reloading through PlaylistLoader, and expanding track arrays and M3U lists through
 * PlaylistExpander against an in-process HTTP server. It also covers cancelling both, index
 * navigation under the repeat and shuffle modes, and identity, sync and parcel comparisons. Each
 * test builds its own playlists and writes only its own files, so the tests do not depend on one
 * another's order.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.pelralor.acc.AudioItem.TrackType;
import com.pelralor.acc.Playlist.AdvanceMode;
import com.pelralor.acc.Playlist.RepeatMode;
import com.pelralor.acc.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist model's rules: saving and loading, expanding, cancelling, navigation and comparisons. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * Robolectric's application provides the files directory that the loader reads and writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size REMOTE tracks with URIs "track0", "track1" and so on, titles "Track 0" onward
     * and no description.
     */
    private static Playlist playlist(String id, int size) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (int i = 0; i < size; i++)
            playlist.items.add(new AudioItem("track" + i, "Track " + i, null, TrackType.REMOTE));
        return playlist;
    }

    @Test
    public void loaderRoundTripKeepsPlaylistAndReportsFileTimeAndFaults() throws Exception {
        Playlist playlist = playlist("owner", 2);
        playlist.title = "Title";
        playlist.folder = "Audio453985/playlist";
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Index 1 is saved as current, so the reload can check that it comes back as the second
        // item.
        playlist.setCurrentIndex(1);
        AudioItem stream = playlist.getItem(1);
        // Only the second item gets a STREAM type, album and genre, so the reload also shows that
        // the first item's album stays null.
        stream.type = TrackType.STREAM;
        stream.album = "Album";
        stream.genre = "Genre";
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");
        // A fixed time of 123000 ms after the epoch, in whole seconds, lets the test check that
        // lastModified reports the file's time.
        assertTrue(context.getFileStreamPath("round.json").setLastModified(123000L));

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isLoading());
        assertEquals(123000L, loader.lastModified);
        Playlist loaded = loader.getPlaylist(context);
        assertEquals("owner", loaded.id);
        assertEquals("Title", loaded.title);
        assertEquals("Audio453985/playlist", loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("track1", loaded.getCurrentItem().uri);
        assertTrue(loaded.getCurrentItem().type.isLiveStream());
        assertEquals("Album", loaded.getCurrentItem().album);
        assertEquals("Genre", loaded.getCurrentItem().genre);
        assertNull(loaded.getItem(0).album);

        // A missing file throws out of load, whereas unparsable content is reported through
        // hasFailed, with getPlaylist returning null.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("broken.json"))) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
        assertNull(broken.getPlaylist(context));
    }

    @Test
    public void cancelledLoaderStaysCancelledAndLoadsNothing() throws Exception {
        new Playlist.PlaylistLoader(playlist("owner", 1)).save(context, "cancel.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before load; the load keeps CANCELLED and yields no playlist even
        // though the file exists.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "cancel.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void expanderReadsM3uAndStopsWhenCancelled() throws Exception {
        // requested signals that the slow request reached the server, and release holds that
        // response open until the finally block, so the expander stays blocked mid-download.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // One live entry with duration -1, then after a blank line a relative path and a bare
            // name; the checks read these as a stream, a remote URI resolved against the list's
            // location, and a track titled by its name.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8766/\n\n#EXTINF:3,Song\nsub/song.wav\n"
                    + "plain.wav\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded, so the handler thread cannot hang if the test fails before
                // release.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
            expander.defaultTitle = "Untitled";
            // "a.wav" has an empty title, so it takes defaultTitle; the list's description "From
            // the list" is carried onto its tracks, as item 2 shows.
            Playlist expanded = expander.expand(new String[] { "a.wav", base + "list.m3u" },
                    new String[] { "", "List" }, new String[] { "A", "From the list" },
                    new String[] { "asset", "playlist" }).build();
            // Four tracks result: "a.wav" plus the three entries of the list.
            assertEquals(4, expanded.size());
            assertEquals("Untitled", expanded.getItem(0).title);
            assertEquals("Radio", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).type.isLiveStream());
            assertEquals(base + "sub/song.wav", expanded.getUri(2));
            assertEquals(TrackType.REMOTE, expanded.getItem(2).type);
            assertEquals("From the list", expanded.getItem(2).description);
            assertEquals("plain.wav", expanded.getItem(3).title);

            Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("id", "title");
            assertTrue(slow.isPending());
            Thread worker = new Thread(() -> slow.expand(new String[] { base + "slow.m3u", "after.wav" },
                    new String[] { "", "" }, new String[] { "", "" }, new String[] { "playlist", "asset" }));
            worker.start();
            // Waiting for requested makes cancel land while the download is in progress, not
            // before it starts.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(slow.isRunning());
            slow.cancel();
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(slow.isCancelled());
            // The cancelled expander keeps no tracks, not even "after.wav", which comes after the
            // blocked list.
            assertEquals(0, slow.size());

            Playlist.PlaylistExpander unreachable = new Playlist.PlaylistExpander("id", "title");
            // The server has no handler for this path and answers 404, so build returns null; null
            // title and description arrays are accepted.
            assertNull(unreachable.expand(new String[] { base + "missing.m3u" }, null, null,
                    new String[] { "playlist" }).build());
        } finally {
            // Releasing the latch before stopping lets the slow handler finish, whatever the
            // test's outcome.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void screenDataIsExpandable() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio453985_track_types, R.array.Audio453985_track_files));
        Playlist built = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio453985_track_files,
                R.array.Audio453985_track_titles, R.array.Audio453985_track_descriptions,
                R.array.Audio453985_track_types).build();
        // Built on the main thread, the list has its plain tracks; the playlist entry waits for the manager.
        assertEquals(4, built.size());
        assertTrue(built.getItem(0).isAsset());
        assertTrue(built.getItem(2).isCacheable() && built.getItem(2).isRemote());
        assertFalse(built.getItem(3).isCacheable());
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // From a new playlist, an automatic advance selects track 0.
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, a manual advance wraps from the last track to 0 and
        // previous wraps back to 2, but an automatic advance past the end leaves -1.
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        // ALL_TRACKS makes the automatic advance wrap as well.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats the current track only on an automatic advance; a manual advance still
        // moves on.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.advance(AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrent(1));
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("p", 8);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Starting at index 5 of 8, eight automatic advances visit every index once and then leave
        // -1, so the shuffled order begins at the current track.
        playlist.setCurrentIndex(5);
        assertTrue(playlist.hasSameOrder(playlist));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(AdvanceMode.AUTOMATIC);
        }
        assertEquals(8, played.size());
        assertEquals(-1, playlist.getCurrentIndex());

        // The other list draws its own order; both play in list order once sequential.
        Playlist other = playlist("p", 8);
        other.shuffleMode = ShuffleMode.SHUFFLE;
        boolean same = true;
        // Up to 20 reshuffles are tried, so a single chance match among the 40320 orders of 8
        // tracks does not fail the test.
        for (int i = 0; i < 20 && same; i++) {
            playlist.shuffle();
            same = playlist.hasSameOrder(other);
        }
        assertFalse(same);
        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        other.shuffleMode = ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.hasSameOrder(other));
    }

    @Test
    public void identityAndSyncComparisons() {
        Playlist a = playlist("screen", 2);
        Playlist b = playlist("screen", 2);
        // isSamePlaylist goes by id: the same id matches, while null and a different id do not.
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        assertFalse(a.isSamePlaylist(playlist("other", 2)));
        Playlist.reset();
        assertTrue(a.matches(b));
        b.items.add(new AudioItem("new", null, null, TrackType.REMOTE));
        Playlist.reset();
        // After b gains a track, matches fails while isSamePlaylist still holds, so matches
        // compares contents and isSamePlaylist compares identity.
        assertFalse(a.matches(b));
        assertTrue(a.isSamePlaylist(b));
        assertEquals(2, b.indexOfUri("new"));
        // a's item object is not found in b, yet its URI is found at 0, so indexOf does not match
        // by URI.
        assertEquals(-1, b.indexOf(a.getItem(0)));
        assertEquals(0, b.indexOfUri(a.getUri(0)));
    }

    @Test
    public void audioItemParcelsAndComparesByUri() {
        AudioItem item = new AudioItem("http://localhost:8766/", "Live", "Desc", TrackType.STREAM);
        item.artist = "Artist";
        item.composer = "Composer";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("Live", copy.title);
        assertEquals("Desc", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Composer", copy.composer);
        assertTrue(copy.type.isLiveStream());
        // The copy is a different object, so areSame goes by the item's data; a null item does not
        // match.
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(null, copy));
        // Empty items are not treated as the same, even as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(copy.isSameAs(AudioItem.empty()));
    }
}

/*
 * Tests the track-info tasks. MetadataTask is run against a live stream server process, an unused
 * port and a server with no status page. AssetMetadataTask reads tags from a file descriptor, and
 * TrackInfoUrlTask reads tags from a URL. run executes a task, waits for its background work and
 * drains the main looper, so each listener has written into results before the next run starts.
 * Assertions then read results by index, in the order of the runs. Tags are registered in advance
 * with ShadowMediaMetadataRetriever, keyed by a DataSource, and it answers only for a matching
 * source.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by every listener in delivery order, null results included; an index is the position
     * of a delivery across the test's runs.
     */
    private final List<Object> results = new ArrayList<>();

    /** Runs the task as the screens do and returns once its result has been delivered. */
    private void run(AsyncTask<Object, Void, Object> task, Object... params) throws Exception {
        // get() waits only for the background work; the result is handed on through the main
        // looper, so the idle call is what reaches the listener.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose an unused port; the socket is closed on return so that the
        // caller can bind or connect to that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A few silent MPEG-1 Layer III frames at 128 kbit/s. */
    private File silentMp3() throws Exception {
        // The TemporaryFolder rule deletes this file after the test.
        File file = folder.newFile("silence.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Twenty frames, each made of a four-byte header followed by a zero-filled body.
            for (int i = 0; i < 20; i++) {
                out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
                out.write(new byte[413]);
            }
        }
        return file;
    }

    @Test
    public void liveStreamLookupReadsTheStandInsStateAfterAClientConnects() throws Exception {
        int port = freePort();
        // The script gets the port, the audio file to serve and the title to report; stderr is
        // merged so its first output line can be read from one stream.
        Process server = new ProcessBuilder("python3", "stubs/shoutcast_server.py", String.valueOf(port),
                silentMp3().getPath(), "Night Drive, Part 2").redirectErrorStream(true).start();
        try {
            // The stand-in prints one line once it listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // The client stays connected through the lookup, so the server counts it as the one
            // listener that the assertions expect.
            try (Socket client = new Socket("localhost", port)) {
                client.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
                InputStream stream = client.getInputStream();
                // Each read asks for the bytes still missing, until 1000 bytes of the response
                // have been consumed, which shows that the stream is flowing before the lookup
                // starts.
                for (int read = 0; read < 1000; read += stream.read(new byte[1000 - read])) { }

                // MetadataTask also accepts the one-method handler that TrackInfoUrlTask declares.
                run(new MetadataTask(new TrackInfoUrlTask.ResultHandler() {
                    public void onTrackInfoResult(TrackData result) {
                        results.add(result);
                    }
                }), new String[] {"http://localhost:" + port + "/"});
            }
        } finally {
            // Destroying the process in finally stops the server even when reading or the lookup
            // throws.
            server.destroy();
        }
        TrackData data = (TrackData) results.get(0);
        assertEquals(1, data.currentListeners);
        assertEquals(1, data.uniqueListeners);
        assertEquals(1, data.peakListeners);
        // One listener connected, so current, unique and peak all read 1, along with status 1 and
        // the 128 kbit/s of the served frames.
        assertEquals(1, data.status);
        assertEquals(128, data.bitrate);
        assertEquals("Night Drive, Part 2", data.getSongTitle());
    }

    @Test
    public void failedStreamLookupReportsItsUrlAndCodeThenNoData() throws Exception {
        // Errors are stored as "url code" strings and results as they come, so both callbacks land
        // in one ordered list.
        MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
            public void onResult(TrackData data) {
                results.add(data);
            }

            public void onError(String url, int errorCode) {
                results.add(url + " " + errorCode);
            }
        };
        // Nothing listens on this freshly freed port, so the connection itself fails.
        String silent = "http://localhost:" + freePort() + "/stream";
        run(new MetadataTask(listener), new String[] {silent});

        // A server that answers, but has no status page.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.start();
        String noStatus = "http://localhost:" + plain.getAddress().getPort() + "/";
        try {
            run(new MetadataTask(listener), new String[] {noStatus});
        } finally {
            plain.stop(0);
        }
        // Each failed lookup delivers its error first and a null result after it: -3 for the port
        // with no listener and -1 for the server that answers without a status page.
        assertEquals(silent + " -3", results.get(0));
        assertNull(results.get(1));
        assertEquals(noStatus + " -1", results.get(2));
        assertNull(results.get(3));
    }

    @Test
    public void assetLookupReadsTheTagsFromTheDescriptorAndClosesIt() throws Exception {
        File file = silentMp3();
        // The descriptor spans the whole file, from offset 0 to its length.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Built from the same descriptor, offset and length, so the registered tags are found only
        // when the task reads this same range.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tide");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Shore");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Water");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetMetadataTask(new TrackInfoListener() {
            public void onTrackInfo(TrackDetails details) {
                results.add(details);
            }
        }), new AssetFileDescriptor[] {afd});

        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("Tide", details.title);
        assertEquals("The Shore", details.artist);
        assertEquals("Low Water", details.album);
        assertEquals("1999", details.year);
        // getFd throws IllegalStateException once a ParcelFileDescriptor is closed, so this shows
        // that the task closed the descriptor.
        assertThrows(IllegalStateException.class, () -> afd.getParcelFileDescriptor().getFd());
    }

    @Test
    public void remoteFileLookupReadsTheTagsFromTheUrlAndNothingFromAnUnreadableOne() throws Exception {
        // No server is started on this port; the retriever answers from the metadata registered
        // for this URL.
        String url = "http://localhost:8765/tide.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Shore");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String broken = "http://localhost:8765/missing.mp3";
        // Registering an exception makes setting this URL as the data source throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("no such file"));
        TrackInfoListener listener = new TrackInfoListener() {
            public void onTrackInfo(TrackDetails details) {
                results.add(details);
            }
        };

        run(new TrackInfoUrlTask(listener), new String[] {url});
        run(new TrackInfoUrlTask(listener), new String[] {broken});
        // A screen's one-method listener gets no stream status for a file.
        run(new TrackInfoUrlTask(new TrackInfoUrlTask.ResultHandler() {
            public void onTrackInfoResult(TrackData result) {
                results.add(result);
            }
        }), new String[] {url});

        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("The Shore", details.artist);
        assertEquals("1999", details.year);
        // No album was registered for the URL, so the field stays null.
        assertNull(details.album);
        // The unreadable URL still produces a delivery, but it is null.
        assertNull(results.get(1));
        // The result must be the same instance that TrackData.empty() returns, not just an equal
        // one.
        assertSame(TrackData.empty(), results.get(2));
    }
}

/*
 * Checks that handing the ringtone service a track copies the track's bytes into a Ringtones
 * folder, records the copy as a media row and makes it the default sound, or that on failure it
 * inserts nothing and reports an error. Before each test, setUp registers a media provider under
 * the "media" authority that remembers its last insert, and a local receiver that records every
 * ringtone broadcast action. setSound builds the service intent with three extras under one prefix
 * and runs the service's work directly on the test thread. It then drains the main looper so that
 * broadcasts and toasts arrive before the assertions.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for every extra key and broadcast action in these tests; they pass only if the
     * service uses the same strings.
     */
    private static final String NS = "com.sampleapp.acc.SetRingtoneService.";
    /**
     * Asset folder passed as AUDIO_FOLDER; the first test also reads tone_1.wav from under it to
     * compare bytes with the copy.
     */
    private static final String FOLDER = "Audio453985/playlist_880507_739462_453985";

    /** The device's media store: it keeps the last row inserted and knows audio types. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Values of the most recent insert; it stays null when no insert happens, which the
         * failure test relies on.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert answers with id 7 appended, so a successful run must leave
            // EXTERNAL_CONTENT_URI/7 as the default uri.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // MediaStore URIs use the "media" authority, so the service's inserts and type lookups
        // reach this instance.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(NS + "RINGTONE_SET");
        filter.addAction(NS + "ERROR");
        // Actions are recorded in arrival order, so a test can assert that exactly one broadcast,
        // of one kind, was sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens start it, and runs its work. */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(NS + "AUDIO_ITEM", item);
        intent.putExtra(NS + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(NS + "RINGTONE_TYPE", type);
        // Calling onHandleIntent on the created service runs the work synchronously, instead of
        // waiting for a worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts and the toast are posted to the main looper, so without this idle they
        // would not have arrived when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
        setSound(new AudioItem("tone_1.wav", "Asset tone 1", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        // This is the id 7 that MediaProvider.insert returned, appended to the external audio uri.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The DATA column holds the path of the copied file, so the test can check where the copy
        // went and what it contains.
        File copy = new File(media.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        // Comparing every byte with the asset shows that the copy is complete and not merely
        // created.
        try (InputStream asset = context.getAssets().open(FOLDER + "/tone_1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // List equality means the success action was the only broadcast and no error was sent.
        assertEquals(List.of(NS + "RINGTONE_SET"), broadcasts);
        assertEquals(context.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeReadIsReportedAndSetsNothing() {
        // missing.wav is not under FOLDER in the assets, so reading it fails; the alarm type
        // checks that failure leaves the alarm default alone.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);

        // No media row was written and no default alarm was set.
        assertNull(media.inserted);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of(NS + "ERROR"), broadcasts);
        assertEquals(context.getString(R.string.unable_to_set_ringtone), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Runs each request on the IntentService worker thread. copy writes the track's bytes into the
 * public folder for the ringtone type, and onHandleIntent then replaces any MediaStore row for
 * that path with a new one flagged for that type. It also points the system default for the type
 * at the new row. Whatever the outcome, it sends one local broadcast and posts one toast to the
 * main thread.
 */
package com.pelralor.acc;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under the playlist's folder, its cached file or the remote file) to
 * external storage, registers it in MediaStore and makes it the default sound of the given
 * RingtoneManager type. The screens' receivers ignore the result broadcasts, so a toast tells the
 * user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is built from this prefix.
     */
    private static final String PREFIX = "com.sampleapp.acc.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            String path = copy(item, folder, type).getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one of these three flags is true; for any other
            // type value, all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before is replaced rather than listed twice.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // A null row leaves set false, so the error broadcast and toast follow even though
            // nothing threw.
            Uri uri = resolver.insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        }
        catch (IOException | SecurityException | IllegalArgumentException e) {
            // A failure in any step from copying to setting the default ends here, so the service
            // always reaches the broadcast below.
            set = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
        final int message = set ? R.string.ringtone_set : R.string.unable_to_set_ringtone;
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper to be
        // shown there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Writes the item's audio into the public folder for the type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // The folder follows the type: TYPE_ALARM writes into the Alarms folder, and any type
        // other than notification or alarm falls back to Ringtones.
        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES);
        // The result is ignored; if the folder is missing afterwards, opening the output stream
        // throws IOException.
        dir.mkdirs();
        // The copy is named after the last segment of the item's URI, so ".../music/song.mp3"
        // becomes "song.mp3", overwriting an earlier copy with that name.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Only a non-asset track is looked up in the cache; a null path means it is read from its
        // URL over the network.
        String cached = item.isAsset() ? null : AudioService.getCachedPath(item.uri);
        // The source is chosen in order: the asset under folder, then the cached file, then the
        // remote URL. Both streams are closed when the copy ends or fails.
        try (InputStream in = item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri))
                : cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
        return file;
    }
}

/*
 * Drives the Audio453985 screen under Robolectric through a shared ScreenTestSupport. setUp starts
 * the file server, takes the player and starts the screen, so every test begins on the expanded
 * six-row list. Tests act through rows, buttons, the options menu and context menus. They then
 * check the player, the row markers, dialogs, toasts, started intents and the cache service. Tests
 * that restart or recreate the screen call start again or reassign screen, so the helpers read the
 * new instance. Some tests run their own servers: a stream server with a connected listener, or a
 * raw socket that never finishes sending a file.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio453985's jobs, each through the screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio453985Test {

    /**
     * Address of the "Remote tone" row (row 2), used as the player's uri, the cache key and the
     * share text.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private ScreenTestSupport support;
    /**
     * Typed to this one screen, unlike the wildcard in the other test.
     */
    private ActivityController<Audio453985> controller;
    private Audio453985 screen;
    private AudioService player;

    @Before
    public void setUp() {
        support = new ScreenTestSupport();
        support.startFileServer();
        player = support.service(AudioService.class);
        // Starting in setUp means each test, and every restart through start(), waits for the full
        // list first.
        start();
    }

    private void start() {
        controller = support.start(Audio453985.class);
        screen = controller.get();
        // Exactly six rows, the full expanded list.
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() == 6);
    }

    @After
    public void tearDown() {
        support.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private int marker(int row) {
        // The row's marker view; VISIBLE marks the row of the player's current track.
        return ScreenTestSupport.row(screen, row).findViewById(R.id.row_marker).getVisibility();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        assertEquals("Audio 453985", screen.getTitle().toString());
        assertEquals(Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone", "Live stream", "Playlist tone 1",
                "Playlist tone 2"), ScreenTestSupport.rowTitles(screen));
        // Before anything plays, the title shows the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTapOnARowPlaysItsTrackAndMarksTheRow() {
        support.clickRow(screen, 2);
        assertTrue(player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, marker(2));
        // Only the playing row is marked.
        assertEquals(View.GONE, marker(0));
    }

    @Test
    public void theControlsPlayPauseStepAndStop() {
        // Play with no row tapped starts the first row.
        support.click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Asset tone 1", player.getCurrentItem().title);

        support.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The marker stays on while the track is paused.
        assertEquals(View.VISIBLE, marker(0));

        // Next from row 0 goes to row 1 and resumes playing after the pause.
        support.click(screen, R.id.next);
        assertEquals("Asset tone 2", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        support.click(screen, R.id.prev);
        assertEquals("Asset tone 1", player.getCurrentItem().title);

        support.clickMenuItem(screen, R.id.stop);
        assertTrue(player.isStopped());
        // After Stop the title is empty, not the no_track text shown at start, and the marker is
        // cleared.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.GONE, marker(0));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        support.clickRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenTestSupport.TRACK_MILLIS, bar.getMax());
        // The total time label shows the track length.
        assertEquals("0:10", text(R.id.time_total));
        // The progress is set before the listener is called, so the bar and the player agree on
        // 4000.
        bar.setProgress(4000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        support.settle();
        // Exactly 4000 here, read once the seek has settled.
        assertEquals(4000, player.getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        support.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        support.click(screen, R.id.indicator_repeat);
        // Two taps take repeat to all songs; the toast shows the last state.
        support.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        support.settle();

        start();
        // The options menu's checked items show the modes kept from before the restart.
        assertTrue(ScreenTestSupport.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(ScreenTestSupport.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        // A third tap takes repeat from all songs to OFF.
        support.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        support.clickMenuItem(screen, R.id.shuffle_mode_off);
        assertTrue(ScreenTestSupport.optionsMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * Whether Next, from a tap on the first row, plays the rows out of list order after renew, on
     * one of three tries: a drawn order comes out in list order once in 120 draws.
     */
    private boolean playsOutOfListOrder(Runnable renew) {
        // Row titles before any renew; the tap below makes row 0 play first.
        List<String> listOrder = ScreenTestSupport.rowTitles(screen);
        // Worked number: with row 0 fixed, the other five rows have 5! = 120 orders, so all three
        // tries come out in list order about once in 120³ = 1,728,000 runs.
        for (int tries = 0; tries < 3; tries++) {
            renew.run();
            support.clickRow(screen, 0);
            List<String> played = new ArrayList<>();
            // Records one title per row, pressing Next after each.
            for (int i = 0; i < listOrder.size(); i++) {
                played.add(player.getCurrentItem().title);
                support.click(screen, R.id.next);
            }
            if (!played.equals(listOrder))
                return true;
        }
        return false;
    }

    @Test
    public void shuffleKeptFromAnEarlierVisitShufflesTheStartedAndTheRefreshedList() {
        support.click(screen, R.id.indicator_shuffle);
        // Shuffle is turned on once, before the restart, so it must come back from stored state.
        assertTrue("after a restart", playsOutOfListOrder(() -> {
            controller.pause().stop().destroy();
            support.settle();
            start();
        }));
        // The refresh test itself is reused as the renew step, which also checks the refresh
        // spinner and the six rows.
        assertTrue("after Refresh", playsOutOfListOrder(this::refreshExpandsTheListAgain));
    }

    /** Opens the track info of the row and returns the info dialog once it shows, with that title. */
    private Dialog trackInfo(int row, String title) {
        support.clickContextMenuItem(screen, row, R.string.audio_context_menu_track_info);
        // Waits for the info dialog, which shows once the info has been read.
        Dialog info = support.trackInfoDialog();
        assertEquals(title, text(info, R.id.title_text));
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view gives null, so assertNull means the block is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFile() {
        Dialog info = trackInfo(0, "Asset tone 1");
        assertEquals("A short tone stored in the app", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        assertFalse(info.isShowing());

        // Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next.
        controller.pause().stop().destroy();
        start();
        // The remote row's description comes from the file server.
        info = trackInfo(2, "Remote tone");
        assertEquals("A short tone from the file server", text(info, R.id.description_text));

        // Turned while the info is read: Android prepares the progress dialog (3) again before
        // the list is back, which Robolectric's recreate leaves to the test.
        ScreenTestSupport.selectContextMenuItem(screen, 1, R.string.audio_context_menu_track_info);
        // recreate returns a new instance, so screen is reassigned before the helpers use it.
        screen = controller.recreate().get();
        // Shows the progress dialog on the new instance; the info for row 1 then lands in that
        // recreated screen's dialog.
        screen.showDialog(3);
        assertEquals("Asset tone 2", text(support.trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws IOException {
        // The stream server reports "Live tone" as its title.
        support.startStreamServer("Live tone");
        try (InputStream listener = new URL("http://localhost:8766/").openStream()) {
            // Reading one byte keeps one listener connected until the try block ends, which is why
            // the status counts one listener.
            listener.read();
            // The dialog title is the row title, a blank line, then the stream's title.
            Dialog info = trackInfo(3, "Live stream\n\nLive tone");
            assertEquals("Stream status: online\nCurrent listeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Maximum listeners: 32\nBitrate: 64 kbps", text(info, R.id.shoutcast_text));
        }
    }

    /** Grants or refuses what setting a sound needs, as the device's settings would. */
    private void allowSounds(boolean writeSettings, boolean storage) {
        // Mounted storage is set on every call, so only the two grants change between calls.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support.allowWriteSettings(writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
            shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(support.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The sound types that the screen asked SetRingtoneService to set from the track. */
    private List<Integer> soundsSet(String title) {
        List<Integer> types = new ArrayList<>();
        // Looks at every intent started for the sound service; each one must carry the same folder
        // extra.
        for (Intent intent : support.startedIntents(SetRingtoneService.class)) {
            AudioItem item = intent.getParcelableExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_ITEM");
            assertEquals("Audio453985/playlist_880507_739462_453985",
                    intent.getStringExtra("com.sampleapp.acc.SetRingtoneService.AUDIO_FOLDER"));
            // Only intents for the given title count, and their types are kept in start order.
            if (item.title.equals(title))
                types.add(intent.getIntExtra("com.sampleapp.acc.SetRingtoneService.RINGTONE_TYPE", -1));
        }
        return types;
    }

    @Test
    public void aRingtoneIsSetAfterBothPermissionSteps() {
        allowSounds(false, false);
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_ringtone);
        // With write-settings refused, the entry first opens a confirm dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.pelralor.acc", settings.intent.getDataString());

        // Write-settings is granted before the result comes back, so the screen moves on and asks
        // for storage.
        allowSounds(true, false);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Storage is granted before the callback, so the screen's permission check passes when it
        // sets the sound.
        allowSounds(true, true);
        // The grant is fed back under the screen's own request code and permissions.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        support.settle();
        assertEquals(Arrays.asList(RingtoneManager.TYPE_RINGTONE), soundsSet("Asset tone 1"));
    }

    @Test
    public void withoutAPhoneOnlyNotificationAndAlarmSoundsAreSetAndNeverALiveStream() {
        allowSounds(true, true);
        // With no phone type, the screen offers no ringtone entry.
        shadowOf(support.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = ScreenTestSupport.contextMenu(screen, 1);
        // No item in row 1's context menu may have the ringtone title.
        for (int i = 0; i < menu.size(); i++)
            assertFalse(screen.getString(R.string.audio_context_menu_ringtone).contentEquals(menu.getItem(i).getTitle()));

        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_notification_sound);
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_alarm_sound);
        // The notification sound and the alarm sound are each set once, in that order.
        assertEquals(Arrays.asList(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM),
                soundsSet("Asset tone 2"));

        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_alarm_sound);
        // Setting a sound from the live stream shows a toast naming the alarm sound.
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.alarm_sound))));
        // Nothing was started for the live stream.
        assertTrue(soundsSet("Live stream").isEmpty());
    }

    @Test
    public void sharingATrackSendsWhatItIs() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing played the share names the app.
        support.clickMenuItem(screen, R.id.share);
        // The menu share, with nothing played, gives "Listening to Audio".
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        support.clickRow(screen, 0);
        support.clickMenuItem(screen, R.id.share);
        // For a played asset, the menu share sends only the title, with no address.
        assertEquals("Listening to Asset tone 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCacheEntriesDownloadDeleteAndDownloadThenPlay() {
        AudioCacheService cache = support.service(AudioCacheService.class);
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache.isCached(REMOTE));
        // The cached file is not empty.
        assertTrue(new File(cache.getItemPath(REMOTE)).length() > 0);

        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_delete_from_cache);
        support.waitFor("the delete", () -> !cache.isCached(REMOTE));

        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download_and_play);
        support.waitFor("the track to play", () -> player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        // It plays REMOTE's uri but does not stream it.
        assertFalse("it plays from the cache", player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = support.service(AudioCacheService.class);
        // The test's servers are stopped so the raw socket below can bind the file port.
        support.stopServers();
        // A file server that sends its file a byte at a time, until the downloader hangs up.
        try (ServerSocket slow = new ServerSocket(ScreenTestSupport.FILE_PORT)) {
            // Sends a header and then one zero byte every 50 ms forever; the loop ends only when a
            // write fails or the thread is interrupted.
            new Thread(() -> {
                try (Socket client = slow.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes("US-ASCII"));
                    while (true) {
                        out.write(0);
                        out.flush();
                        Thread.sleep(50);
                    }
                } catch (IOException | InterruptedException e) {
                    // the download ended
                }
            }).start();
            support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
            // The endless body holds the item in DOWNLOADING, giving the cancel time to act.
            support.waitFor("the download", () -> cache.getItem(REMOTE).state == CacheItem.Status.DOWNLOADING);
            support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_cancel_download);
            support.waitFor("the cancel", () -> cache.getItem(REMOTE).state == CacheItem.Status.CANCELLED);
            // A cancelled download leaves nothing cached.
            assertFalse(cache.isCached(REMOTE));
        }
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Runs the refresh item straight through the menu.
        ScreenTestSupport.optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        // The spinner is set as the item's action view as soon as the refresh begins.
        assertNotNull("the refresh spinner", ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        // The spinner is cleared once the expansion ends.
        support.waitFor("the expansion", () -> ScreenTestSupport.optionsMenu(screen).findItem(R.id.refresh)
                .getActionView() == null);
        assertEquals(6, ScreenTestSupport.rowTitles(screen).size());
    }

    @Test
    public void theListIsSavedOnStop() {
        // The saved list lives in the app's files directory, named after this screen.
        File saved = new File(support.app.getFilesDir(), "Audio453985_playlist.json");
        // Waiting for the first save keeps the delete below from racing it.
        support.waitFor("the save after expanding", () -> Audio453985_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        controller.pause().stop();
        // The file can only come back from the save made on stop.
        support.waitFor("the saved list", saved::exists);
    }
}

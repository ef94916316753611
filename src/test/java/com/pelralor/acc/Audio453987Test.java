/*
 * Drives the Audio453987 screen through Robolectric as a launcher start would, and checks each job
 * it offers: playback controls, the track info dialog, setting system sounds through the
 * permission steps, sharing, the download cache, refresh and the saved playlist. setUp installs a
 * media content provider, mounts external storage, takes the AudioService and AudioCacheService
 * from the ScreenTestSupport helper and starts the file server before the screen opens. Every test
 * therefore begins with the six-row list expanded. Most tests act through the helper's clicks and
 * then wait on a player or cache condition, because that work completes later. tearDown closes the
 * helper and clears the static cache map, so a later test does not inherit entries.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Audio453987 as the launcher starts it: each of its jobs through the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio453987Test {

    /**
     * Expected row titles, in order, once the screen has expanded its list. open() waits for this
     * many rows, and row positions used below index into it: 0 and 1 are the assets, 2 the remote
     * file, 3 the live stream.
     */
    private static final List<String> ROWS = Arrays.asList("Asset tone 1", "Asset tone 2", "Remote tone",
            "Live stream", "Playlist tone 1", "Playlist tone 2");
    /**
     * Key under which the cache service records the remote row; the download tests look its item
     * and file path up by it.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.wav";

    private ScreenTestSupport support;
    private ActivityController<Audio453987> controller;
    private Audio453987 screen;
    /**
     * Both services are fetched once in setUp and never reassigned, so a test that restarts the
     * screen still reads the same objects the helper returned.
     */
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // A device with mounted storage and a media store, as the sound jobs need.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        support = new ScreenTestSupport();
        player = support.service(AudioService.class);
        cache = support.service(AudioCacheService.class);
        // Started before open(), so the server is already up when the screen begins work on its
        // list.
        support.startFileServer();
        open();
    }

    @After
    public void tearDown() {
        support.close();
        // The cache maps are kept in a static registry, which outlives a test's files.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private void open() {
        controller = support.start(Audio453987.class);
        screen = controller.get();
        // Returns only once all six rows are present, so tests can act on any row at once;
        // shuffleAndRepeatAreKeptAcrossARestart calls it again to get a fresh screen after
        // destroying the first.
        support.waitFor("the expanded list", () -> ScreenTestSupport.rowTitles(screen).size() == ROWS.size());
    }

    private void click(int id) {
        support.click(screen, id);
    }

    /**
     * Clicks the row at that adapter position and waits only for the player to report playing; it
     * does not check which track, so callers compare playing() themselves.
     */
    private void playRow(int position) {
        support.clickRow(screen, position);
        support.waitFor("playing", () -> player.isPlaying());
    }

    private String playing() {
        // Would throw a NullPointerException if the player has no current item, so it is only
        // called after something has played.
        return player.getCurrentItem().title;
    }

    /** The text that the screen's view with that id shows. */
    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void answer(int button) {
        // Takes the most recent dialog, asserts it is showing, presses the given button, then
        // settles so that work queued by the press runs before the test continues.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        support.settle();
    }

    private View trackInfo(String title) {
        // Asserts the title field first, then returns the decor view so the caller can read the
        // dialog's other fields.
        Dialog dialog = support.trackInfoDialog();
        assertEquals(title, text(dialog.getWindow().getDecorView(), R.id.title_text));
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void showsItsTitleAndPlaylistFromTheLauncher() {
        assertEquals("Audio 453987", screen.getTitle().toString());
        assertEquals(ROWS, ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void tapOnARowPlaysIt() {
        // Position 1 is the second row, hence the expected title.
        playRow(1);
        assertEquals("Asset tone 2", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Asset tone 2", shown(R.id.track_title));
    }

    @Test
    public void playButtonPlaysTheTrackThatNextSelected() {
        // Two presses of next before anything plays leave the second row as the one play starts;
        // the assertion pins that outcome.
        click(R.id.next);
        click(R.id.next);
        click(R.id.play);
        support.waitFor("playing", () -> player.isPlaying());
        assertEquals("Asset tone 2", playing());
    }

    @Test
    public void pauseButtonPausesAndPlayResumes() {
        playRow(0);
        click(R.id.pause);
        // Pausing is waited for as well, since the player reports it only after the click has been
        // handled.
        support.waitFor("paused", () -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        support.waitFor("playing again", () -> player.isPlaying());
        assertEquals("Asset tone 1", playing());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        playRow(0);
        support.clickMenuItem(screen, R.id.stop);
        support.waitFor("stopped", () -> player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After a stop the elapsed-time label goes back to zero.
        assertEquals("0:00", shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousButtonsChangeTheTrack() {
        playRow(0);
        click(R.id.next);
        support.waitFor("the next track", () -> player.isPlaying() && playing().equals("Asset tone 2"));
        click(R.id.prev);
        support.waitFor("the previous track", () -> player.isPlaying() && playing().equals("Asset tone 1"));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        seekBar.setProgress(4000);
        // The listener is called directly with fromUser true, as a drag reports it; 4000 ms must
        // then show as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        support.settle();
        // At least 4000 rather than exactly, because playback can move past the seek point while
        // the test settles.
        assertTrue(player.getPosition() >= 4000);
        assertEquals("0:04", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The first activity is fully torn down, so the modes must come back from what the screen
        // stored; they are checked on the player's playlist after a row plays.
        controller.pause().stop().destroy();
        open();
        playRow(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfAnAsset() {
        // Row 0 is an asset, so its description comes from the app's own data.
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_track_info);
        View info = trackInfo("Asset tone 1");
        assertEquals("A short tone stored in the app", text(info, R.id.description_text));

        // Turned while the info is read: Android prepares the progress dialog (3) again before
        // the list is back, which Robolectric's recreate leaves to the test.
        ScreenTestSupport.selectContextMenuItem(screen, 1, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        screen.showDialog(3);
        // The recreated screen must still show the row picked before the turn, row 1.
        trackInfo("Asset tone 2");
    }

    @Test
    public void trackInfoOfARemoteFile() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_track_info);
        View info = trackInfo("Remote tone");
        assertEquals("A short tone from the file server", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() {
        // The stream server is started with a song title first; the expected title is the stream
        // name, an empty line, then that song.
        support.startStreamServer("Evening song");
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        String separator = System.getProperty("line.separator");
        View info = trackInfo("Live stream" + separator + separator + "Evening song");
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aLiveStreamThatGaveNoStatusIsNotAskedAgain() {
        // No stream server runs here, so the stream gives no status and the status field is
        // hidden.
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        View info = trackInfo("Live stream");
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Closes the first dialog before asking a second time.
        answer(DialogInterface.BUTTON_POSITIVE);

        // Now the stream answers, but the screen remembers that it gave nothing and shows the item at once.
        support.startStreamServer("Evening song");
        support.clickContextMenuItem(screen, 3, R.string.audio_context_menu_track_info);
        // The dialog is showing straight after the click, with no wait, which is how the test sees
        // that the stream is not asked again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live stream", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Waits for the default sound of that type, which SetRingtoneService sets in the media store. */
    private void awaitDefaultSound(int type) {
        // Waits until RingtoneManager reports a default URI for that type, which happens only
        // after the service has written it.
        support.waitFor("the default sound", () -> RingtoneManager.getActualDefaultRingtoneUri(support.app, type) != null);
    }

    private void grantStorage() {
        // The grant is made in the shadow app first, then delivered to the screen with the request
        // code of its last request, so the result matches what the screen asked for; granting
        // alone would not call the screen back.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void ringtoneAfterAskingForBothPermissions() {
        // Writing settings is refused and storage denied, so both steps are needed: the dialog is
        // answered, the settings screen is opened for a result, the op is allowed before that
        // result arrives so the screen's check passes, then storage is granted.
        support.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(support.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_ringtone);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        support.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        grantStorage();
        awaitDefaultSound(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationSoundAtOnceWhenBothAreGranted() {
        // Only storage is granted here, and the test expects the sound to be set with no dialog
        // answered.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_notification_sound);
        awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void alarmSoundAfterTheStorageRationale() {
        shadowOf(support.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the rationale flag set, the screen shows its explanation dialog before requesting
        // storage, which answer() then accepts.
        shadowOf(support.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        support.clickContextMenuItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        answer(DialogInterface.BUTTON_POSITIVE);
        grantStorage();
        awaitDefaultSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void shareSendsWhatTheRowPlays() {
        support.clickContextMenuItem(screen, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the row's title, so it follows
        // the app's resources.
        assertEquals(screen.getString(R.string.listening_to, "Asset tone 2"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPutsTheFileInTheCache() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        // Waits for the DOWNLOADED state, then checks that a real file sits at the cache's path.
        support.waitFor("the download", () -> cache.getItem(REMOTE).state == CacheItem.Status.DOWNLOADED);
        assertTrue(new File(cache.getItemPath(REMOTE)).isFile());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedTrack() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download_and_play);
        support.waitFor("the downloaded track playing", () -> player.isPlaying());
        assertEquals("Remote tone", playing());
        // The track must be both playing and marked cached after download-and-play.
        assertTrue(cache.getItem(REMOTE).cached);
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        // Both are tapped before the downloader gets the request, so the download is still queued.
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        ScreenTestSupport.selectContextMenuItem(screen, 2, R.string.audio_context_menu_cancel_download);
        // The item ends in CANCELLED and never becomes cached.
        support.waitFor("the cancelled download", () -> cache.getItem(REMOTE).state == CacheItem.Status.CANCELLED);
        assertFalse(cache.getItem(REMOTE).cached);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache.getItem(REMOTE).cached);
        // The file is captured while the item is still cached, so its disappearance can be watched
        // after the delete.
        File file = new File(cache.getItemPath(REMOTE));
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_delete_from_cache);
        support.waitFor("the deletion", () -> !file.exists());
        assertFalse(cache.getItem(REMOTE).cached);
    }

    @Test
    public void theCacheTaskUnmarksACachedFileThatIsGoneWhenTheScreenComesBack() {
        support.clickContextMenuItem(screen, 2, R.string.audio_context_menu_download);
        support.waitFor("the download", () -> cache.getItem(REMOTE).cached);
        // The file is removed directly, so the cache map still marks the item cached until the
        // screen returns.
        assertTrue(new File(cache.getItemPath(REMOTE)).delete());
        // Pausing, stopping, restarting and resuming makes the screen come back, which is when the
        // cache check is expected to drop the mark.
        controller.pause().stop().restart().resume();
        support.waitFor("the cached mark dropped", () -> !cache.getItem(REMOTE).cached);
    }

    @Test
    public void refreshShowsTheListExpandedAgain() {
        // The item at position 4 is compared by identity: refresh builds new items, so a different
        // object there shows the expansion has rerun.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem before = adapter.getItem(4);
        support.clickMenuItem(screen, R.id.refresh);
        support.waitFor("the list expanded again", () -> adapter.getItem(4) != before);
        assertEquals(ROWS, ScreenTestSupport.rowTitles(screen));
    }

    @Test
    public void theListIsSavedOnStop() throws Exception {
        // Clicking row 1 makes index 1 current, which the saved list must record.
        support.clickRow(screen, 1);
        File saved = screen.getFileStreamPath("Audio453987_playlist.json");
        // Waiting for SAVED first ensures the save after expansion is finished, so deleting the
        // file leaves only the stop to write it again.
        support.waitFor("the save after expanding", () -> Audio453987_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        controller.pause().stop();
        support.waitFor("the saved list", () -> saved.isFile()
                && Audio453987_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Reloading the written file checks that it holds all six rows and the current index of 1.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(screen, "Audio453987_playlist.json");
        Playlist playlist = loader.getPlaylist(screen);
        assertEquals(ROWS.size(), playlist.size());
        assertEquals(1, playlist.getCurrentIndex());
        // Destroyed here because the test stopped the screen itself.
        controller.destroy();
    }
}

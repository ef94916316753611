/*
 * Tests AudioService on its own. It is bound once per test with START, as the screens bind it, and
 * Robolectric's ShadowMediaPlayer gives each known URI a 1000 ms duration and prepares it at once.
 * Tests hand the service a playlist, send actions through onStartCommand, and idle the main looper
 * so posted work runs. They then check the service state, the current item and each playlist's
 * cursor. They also check how many players were created and the state and error broadcasts
 * collected in order by setUp.
 */
package com.pelralor.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for the actions, extras and broadcasts the service uses.
     */
    private static final String NS = "com.sampleapp.acc.";
    /**
     * Playlist id the service is set up with; lists with any other id count as a different
     * playlist.
     */
    private static final String ID = "com.pelralor.acc.Audio453985";
    private static final String[] URIS = { "http://localhost:8765/one.mp3", "http://localhost:8765/two.mp3",
            "http://localhost:8765/three.mp3" };

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Each MediaPlayer the service creates is added here, so the count shows whether a player was
     * reused.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(1000, 0));
        // Registering the listener before binding means the service's first player is counted too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter(NS + "broadcast.STATE_CHANGED");
        filter.addAction(NS + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The action suffix separates error broadcasts from state changes, and each kind
                // keeps its own extra.
                if (intent.getAction().endsWith("ERROR"))
                    errors.add(intent.getStringExtra(NS + "extra.ERROR_MESSAGE"));
                else
                    states.add(intent.getStringExtra(NS + "extra.STATE"));
            }
        }, filter);
        // Bound as the screens bind it, with START.
        Intent start = new Intent(NS + "audio.action.START", null, context, AudioService.class);
        // onBind returns the binder the screens receive, and the service is taken from it rather
        // than from the controller.
        AudioBinder<?> binder = (AudioBinder<?>) Robolectric.buildService(AudioService.class, start)
                .create().get().onBind(start);
        service = (AudioService) binder.service.get();
    }

    /** A playlist of the first count tracks. */
    private static Playlist playlist(String id, int count) {
        // Every track is typed remote with an empty description, and titles are cut to count, so
        // with count 2 the titles are One and Two.
        String[] types = new String[count];
        String[] descriptions = new String[count];
        Arrays.fill(types, "remote");
        Arrays.fill(descriptions, "");
        return new Playlist.PlaylistExpander(id, "Tracks").expand(Arrays.copyOf(URIS, count),
                Arrays.copyOf(new String[] { "One", "Two", "Three" }, count), descriptions, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -2 leaves the index extra out entirely, while -1 is sent as an index that is present but
        // not valid.
        if (index != -2)
            intent.putExtra(NS + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets startIndex to 0 and clears auto-resume on each handover, so tests that need other
     * values set them afterwards.
     */
    private void handOver(Playlist list) {
        service.setPlaylist(list);
        service.startIndex = 0;
        service.setAutoResume(false);
    }

    @Test
    public void playsPausesResumesAndStopsATwoTrackPlaylist() {
        // The screen's own list; its first two tracks are assets, whatever file descriptor they open on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio453985_track_files, R.array.Audio453985_track_titles,
                R.array.Audio453985_track_descriptions, R.array.Audio453985_track_types);
        // path and ownerClassName must be set before build so the playlist carries them.
        builder.path = "Audio453985/playlist_880507_739462_453985";
        builder.ownerClassName = ID;
        Playlist list = builder.build();
        handOver(list);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals("Asset tone 2", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("a resume keeps the prepared player", 1, players.size());

        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // A stopped service reports position -1, not 0.
        assertEquals(-1, service.getPosition());
        // Each step emits exactly one state broadcast, and the resume goes straight to Playing
        // without another Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void downloadThenPlayWaitsForTheManagerToLoadThePlaylist() throws Exception {
        // The list with the awaited id exists only in the saved file, while the service holds a
        // list with another id, so the play cannot start until that file is loaded.
        new Playlist.PlaylistLoader(playlist(ID, 2)).save(context, "Audio453985_playlist.json");
        handOver(playlist("com.pelralor.acc.Audio453987", 2));
        Intent load = Audio453985_PlaylistManager.createLoadIntent(context, "Audio453985_playlist.json");
        Intent play = new Intent(NS + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(NS + "extra.TRACK_INDEX", 1);
        play.putExtra(NS + "extra.PLAYER_TYPE", 0);
        play.putExtra(NS + "extra.PLAYLIST_ID", ID);
        play.putExtra(NS + "extra.PLAYLIST_MANAGER_PREFIX", Audio453985_PlaylistManager.getPrefix());
        play.putExtra(NS + "extra.TITLE", "Two");
        play.putExtra(NS + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 2, load, 0));
        // Fired as AudioCacheService fires it once the download is done.
        PendingIntent.getService(context, 1, play, 0).send();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The started service intent from the pending intent is handed to the service itself;
        // lacking the named list, the service stays stopped.
        service.onStartCommand(app.getNextStartedService(), 0, 2);
        assertTrue(service.isStopped());

        // A fresh load of another list is not the one waited for.
        AudioService.onPlaylistLoaded(playlist("com.pelralor.acc.Audio453989", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        Intent sent = app.getNextStartedService();
        assertEquals(load.getComponent(), sent.getComponent());
        // The manager's handler is run synchronously, and idling afterwards lets the loaded list
        // reach the service, which then starts track 1.
        Robolectric.buildService(Audio453985_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void playWithoutAValidIndexStartsAtStartIndex() {
        handOver(playlist(ID, 2));
        service.startIndex = 1;
        // -1 is not a valid index, so the service falls back to startIndex, which is 1 here.
        send(service.getPlayAction(), -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist list = playlist(ID, 2);
        handOver(list);
        // Index the list should hold after track 1 ends, in the order RepeatMode declares its
        // values: 1 replays the last track, 0 wraps to the first, -1 leaves no current track.
        int[] expected = { -1, 1, 0 };
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send(service.getPlayAction(), 1);
            // 1000 ms matches the MediaInfo duration, so the track reaches its end and the repeat
            // mode decides what happens next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(mode.name(), expected[mode.ordinal()], list.getCurrentIndex());
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, service.isPlaying());
        }
        // NEXT by hand at the last track goes round to the first, as the screens' own cursor does.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        // NEXT from the last of two tracks lands on the first, and PREVIOUS from there goes back
        // to the last.
        send(service.getNextAction(), -2);
        assertEquals(URIS[0], service.getCurrentItem().uri);
        send(service.getPreviousAction(), -2);
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void nextFollowsTheShuffledOrder() {
        Playlist list = playlist(ID, 3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled until the first track is followed by the third.
        do {
            // Resetting to 0 before each shuffle makes the manual advance reveal which track
            // follows the first one in the new order.
            list.setCurrentIndex(0);
            list.shuffle();
            list.advance(Playlist.AdvanceMode.MANUAL);
        } while (list.getCurrentIndex() != 2);
        handOver(list);
        // Playing index 0 moves the cursor back from 2, where the search loop left it.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -2);
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void theSamePlaylistGoesOnPlayingAndAnotherStopsIt() {
        Playlist list = playlist(ID, 2);
        handOver(list);
        send(service.getPlayAction(), 0);
        Playlist reloaded = playlist(ID, 2);
        // The same id with a new object is adopted without a stop, and no second player is
        // created.
        handOver(reloaded);
        assertSame(reloaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());

        // A list with any other id stops playback.
        handOver(playlist("com.pelralor.acc.Audio453987", 2));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPassingLossOfAudioFocusPausesAndResumesUnlessAutoResumeIsCleared() {
        handOver(playlist(ID, 2));
        send(service.getPlayAction(), 0);
        // handOver cleared auto-resume before play, yet this first gain resumes; only clearing it
        // after the loss keeps the pause at the next gain.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() {
        // Marks the first URI as cached at a file path and registers the map under the cache file
        // name, so the service plays that file.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(URIS[0], "/data/cache/one.mp3");
        cache.setFlag(URIS[0], true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // The file path needs its own MediaInfo, or the player could not open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/cache/one.mp3"), new MediaInfo(1000, 0));
        try {
            handOver(playlist(ID, 2));
            send(service.getPlayAction(), 0);
            assertFalse(service.isStreaming());
            assertEquals(DataSource.toDataSource("/data/cache/one.mp3"), shadowOf(players.get(0)).getDataSource());
        } finally {
            // The map is removed even when an assert fails, so later tests do not find the first
            // URI marked as cached.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        // No MediaInfo is registered for this URI, so the player cannot open it.
        Playlist list = new Playlist.PlaylistExpander(ID, "Tracks").expand(new String[] { "http://localhost:8765/gone.mp3" },
                new String[] { "Gone" }, new String[] { "" }, new String[] { "remote" }).build();
        handOver(list);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The error message must name the track's title.
        assertTrue(errors.get(0).contains("Gone"));
    }
}

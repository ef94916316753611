package com.pelralor.acc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer; the screens start and bind it. States and the
 * now-playing text go out as local broadcasts under the com.sampleapp.acc prefix that the screens
 * listen on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.sampleapp.acc.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The cache file that every screen selects. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the managers' hooks reach from their worker threads. */
    private static volatile AudioService instance;

    /** The index that PLAY starts at when its TRACK_INDEX is not a valid row. */
    public int startIndex;

    private volatile Playlist playlist;
    private volatile State state = State.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private boolean autoResume;
    private MediaPlayer player;

    /** A download-then-play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Called by a playlist manager, on its worker thread, when it has loaded a fresh playlist. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist that it has just
     * expanded. The screens hand the expanded list over themselves, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            Playlist current = playlist;
            if (playlistId != null && (current == null || !playlistId.equals(current.id)))
                requestPlaylist(playlistId, index,
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            step(null);
        }
        else if (ACTION_NEXT.equals(action)) {
            step(Playlist.AdvanceMode.MANUAL);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The very instance that was handed to setPlaylist. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another playlist stops the track that is playing; the same playlist, in this or another
     * instance, replaces the held one and playback goes on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist current = playlist;
        if (newPlaylist == current)
            return;
        if (current == null || newPlaylist == null || !newPlaylist.isSamePlaylist(current))
            stop();
        if (newPlaylist != null)
            newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    /** With auto-resume set, a track paused by a passing loss of audio focus resumes on its return. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A prepared track is playing or paused. */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is being prepared or played. */
    public boolean isActive() {
        return state == State.Preparing || state == State.Playing;
    }

    /** The current track plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Milliseconds into the current track, or -1 without one. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in milliseconds, or -1 when unknown. */
    public int getDuration() {
        int duration = hasTrack() ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist current = playlist;
        if (current != null)
            current.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Keeps the request and fires the manager's load; the loaded list arrives through
     * onPlaylistLoaded.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        try {
            if (loadIntent != null)
                loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    private void playLoaded(Playlist loaded) {
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    /** Resumes the paused current track, or starts the track at index (startIndex if invalid). */
    private void play(int index) {
        pendingPlaylistId = null;
        Playlist current = playlist;
        if (current == null || current.size() == 0)
            return;
        if (!current.isValidIndex(index))
            index = current.isValidIndex(startIndex) ? startIndex : 0;
        if (state == State.Paused && index == current.getCurrentIndex())
            start();
        else
            startTrack(index);
    }

    private void startTrack(int index) {
        Playlist current = playlist;
        releasePlayer();
        current.setCurrentIndex(index);
        AudioItem item = current.getItem(index);
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(getAssetPath(current.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                String path = getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        setState(State.Preparing);
        player.prepareAsync();
    }

    /** An asset track lies under the playlist's folder, or at the top without one. */
    static String getAssetPath(String folder, String uri) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** The file of a cached item, or null when the item is not in the shared cache. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        return cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player)
            start();
    }

    private void start() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped)
            setState(State.Stopped);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused)
                start();
            autoResume = false;
        }
        else if (state == State.Playing) {
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        step(Playlist.AdvanceMode.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        AudioItem item = currentItem;
        stop();
        broadcastError(getString(R.string.error_playing_track, item != null ? item.title : ""));
    }

    /**
     * Moves the playlist's cursor forward by mode, or back without one, in the playlist's own
     * (possibly shuffled) play order, and plays the track that it lands on. Playback stops when
     * no track is current any more (the end of the last track with repeat OFF).
     */
    private void step(Playlist.AdvanceMode mode) {
        Playlist current = playlist;
        if (current == null || current.size() == 0)
            return;
        if (mode != null)
            current.advance(mode);
        else
            current.previous();
        if (current.isValidIndex(current.getCurrentIndex()))
            startTrack(current.getCurrentIndex());
        else
            stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    /** The held playlist takes the state before the screens hear of it and redraw their rows. */
    private void setState(State newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null)
            current.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

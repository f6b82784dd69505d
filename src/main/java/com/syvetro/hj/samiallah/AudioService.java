package com.syvetro.hj.samiallah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Audio621236 binds it through LocalBinder and
 * starts it with the play, pause, stop, previous and next actions. Every change goes out as a
 * local broadcast that AudioServiceReceiver reads.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.syvetro.hj.samiallah.audio.action.";
    private static final String BROADCAST = "com.syvetro.hj.samiallah.broadcast.";
    private static final String EXTRA = "com.syvetro.hj.samiallah.extra.";

    /**
     * The running instance, set in onCreate and cleared in onDestroy, which the playlist manager
     * reaches through onPlaylistLoaded and onPlaylistExpanded.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. It is used once and then reset.
     */
    public int resumePosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    private boolean streaming;
    /**
     * A PLAY for a list this service does not hold waits here until the manager loads that list.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            setState(PlaybackState.Playing);
        }
    };

    /**
     * The list decides what follows by its repeat and shuffle modes. -1 means it has ended.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
            if (index == -1) {
                stop();
            } else {
                play(index);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * PLAY of the paused track resumes it. A PLAY that names a list this service does not hold
     * asks the manager to load it through PLAYLIST_LOAD_INTENT and plays once the list arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (id != null && (playlist == null || !id.equals(playlist.playlistId))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (isPaused() && playlist != null && index == playlist.getCurrentIndex()) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) play(index);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) play(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts the track at index of the held list; an index the list does not hold starts its first
     * track. An asset plays from the playlist folder, a remote file from its downloaded copy when
     * the cache holds one, anything else from its URL.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        boolean changed = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
        if (changed) send(newBroadcast("TRACK_CHANGED"));
        streaming = false;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (!item.type.isLive() && cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops first, so the error message sent after the Stopped state is the title that stays.
     */
    private void fail() {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called by the playlist manager on its worker thread; the list is taken over on the main
     * thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(loaded);
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * A list that a PLAY waits for is held and played. Another copy of the held list replaces it,
     * keeping the playing track current.
     */
    private void takePlaylist(Playlist list) {
        if (list.playlistId != null && list.playlistId.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            play(pendingIndex);
        } else if (list != playlist && list.isSameAs(playlist)) {
            int index = list.items != null ? list.items.indexOf(currentItem) : -1;
            if (index != -1) list.setCurrentIndex(index);
            setPlaylist(list);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list is held as given, so the caller and this service share its index and order. With
     * auto-play on, a list handed to a stopped service starts at its current track.
     */
    public void setPlaylist(Playlist list) {
        playlist = list;
        if (list == null) return;
        list.playbackState = state;
        if (autoPlay && isStopped()) play(list.getCurrentIndex());
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track plays from a URL rather than from a local file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks a prepared track and reports the new position.
     */
    public void seekTo(int ms) {
        if (!isPrepared()) return;
        player.seekTo(ms);
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", ms);
        send(intent);
    }

    /**
     * The title of the track last started, its URI when it has no title, "" before any track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
        return currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}

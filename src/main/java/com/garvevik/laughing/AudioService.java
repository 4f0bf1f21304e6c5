/*
 * Service, both started and bound, that owns at most one MediaPlayer at a time and moves it
 * through STOPPED, PREPARING, PLAYING and PAUSED. Commands arrive as intent actions in
 * onStartCommand. A play request for a different playlist waits in waitingPlaylistId until the
 * static onPlaylistLoaded finds this service through the services list and hands the playlist over
 * on the main thread. Every state, track or position change goes out as a local broadcast. Binding
 * returns a ServiceBinder built from this service, for direct calls such as setPlaylist and
 * getPosition.
 */
package com.garvevik.laughing;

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
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the sounds of a playlist with MediaPlayer: assets from the playlist's audio folder, any
 * other item from its address (streaming). State changes are sent on the local broadcast manager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Running services, so the playlist manager's static callbacks can reach them.
     */
    private static final List<AudioService> services = new ArrayList<>();

    /**
     * 1 while the service holds the playlist a screen gave it, 0 once that playlist was expanded
     * into a new one.
     */
    int playlistSyncMode;

    /**
     * Main-looper handler, so work posted from onPlaylistLoaded runs on the same thread as
     * onStartCommand, whatever thread delivered the playlist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private int trackIndex = -1;
    /**
     * Replaced by the PLAYER_TYPE extra of each command that has one, and sent with every
     * STATE_CHANGED broadcast.
     */
    private int playerType = 1;

    /**
     * A play request waiting for its playlist to be loaded.
     */
    private String waitingPlaylistId;
    /**
     * -1 or any other index outside the playlist plays track 0, because play() maps invalid
     * indexes to 0.
     */
    private int waitingTrackIndex = -1;

    /**
     * Hands a loaded playlist to the service waiting for it, which then plays the requested track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Iterates a snapshot, so services may be created or destroyed meanwhile.
        for (final AudioService service : runningServices()) {
            // A loaded playlist with a null id matches no waiting request.
            if (loaded != null && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The wait is cleared before playing, so a second load of the same
                        // playlist does not restart it.
                        service.waitingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.waitingTrackIndex);
                    }
                });
            }
        }
    }

    /**
     * The given playlist was expanded into a new instance: services holding it are out of sync
     * until a screen hands them the new one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        for (AudioService service : runningServices()) {
            if (expanded != null && expanded.matches(service.playlist)) {
                service.playlistSyncMode = 0;
            }
        }
    }

    private static List<AudioService> runningServices() {
        synchronized (services) {
            // The copy is taken under the list's lock and then used without it.
            return new ArrayList<>(services);
        }
    }

    protected String getActionPrefix() {
        // Subclasses can change this prefix, which changes all five action strings. Here the play
        // action is com.garvevik.laughing.audio.action.PLAY.
        return "com.garvevik.laughing.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        synchronized (services) {
            services.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (services) {
            // Unregistered before releasing the player, so the static callbacks no longer reach a
            // service being destroyed.
            services.remove(this);
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action does nothing.
        String action = (intent != null ? intent.getAction() : null);
        if (action != null) {
            playerType = intent.getIntExtra("com.garvevik.laughing.extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                int index = intent.getIntExtra("com.garvevik.laughing.extra.TRACK_INDEX", -1);
                String playlistId = intent.getStringExtra("com.garvevik.laughing.extra.PLAYLIST_ID");
                // A request with no playlist id, or for the playlist already held, plays at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // Not our playlist: have it loaded, and play once onPlaylistLoaded hands it over.
                    waitingPlaylistId = playlistId;
                    waitingTrackIndex = index;
                    // The caller's PendingIntent starts the load. Without one, or if it was
                    // cancelled, the request simply waits for some later onPlaylistLoaded with
                    // that id.
                    PendingIntent loadIntent = intent.getParcelableExtra("com.garvevik.laughing.extra.PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }
                else {
                    play(index);
                }
            }
            else if (action.equals(getPauseAction())) {
                pause();
            }
            else if (action.equals(getStopAction())) {
                stop();
            }
            else if (action.equals(getPreviousAction())) {
                // moveToPrevious and moveToNext update the playlist's current index, which play
                // then reads. A false result leaves playback unchanged.
                if (playlist != null && playlist.moveToPrevious()) {
                    play(playlist.getCurrentIndex());
                }
            }
            else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.moveToNext(Playlist.AddMode.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system will not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the index, or the first one for an index outside the playlist. A paused
     * track is resumed.
     */
    private void play(int index) {
        // Nothing happens without a playlist or with an empty one.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resumes only when paused on the same track. Paused at track 2, play(2) resumes, while
        // play(3) starts track 3 from the beginning.
        if (state == State.PAUSED && index == trackIndex && player != null) {
            player.start();
            setState(State.PLAYING);
            return;
        }

        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = playlist.getItem(index);
        // Screens hear about the new track before it is prepared.
        broadcast(new Intent("com.garvevik.laughing.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.garvevik.laughing.broadcast.NOW_PLAYING_TEXT_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset descriptor is closed as soon as setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.audioFolder))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // PREPARING is set before prepareAsync so onPrepared finds the state it checks.
            setState(State.PREPARING);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Only a playing track is paused; other states ignore the request.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.STOPPED);
    }

    public void rewind() {
        // Seeking happens only while playing or paused, and the broadcast reports position 0.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            player.seekTo(0);
            Intent intent = new Intent("com.garvevik.laughing.broadcast.POSITION_CHANGED");
            intent.putExtra("com.garvevik.laughing.extra.SEEK_POSITION", 0);
            broadcast(intent);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so later checks see that no player exists.
            player = null;
        }
    }

    private void fail() {
        // Stopping first releases the player and broadcasts STOPPED before the error.
        stop();
        Intent intent = new Intent("com.garvevik.laughing.broadcast.ERROR");
        intent.putExtra("com.garvevik.laughing.extra.ERROR_MESSAGE",
            getString(R.string.error_playing_track, currentItem.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The mp == player check ignores a player that has since been replaced, and the state
        // check means playback starts only while still preparing.
        if (mp == player && state == State.PREPARING) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    /**
     * ONE_TRACK plays the track again; ALL_TRACKS goes on to the next, wrapping after the last;
     * OFF goes on only with autoplay, and stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With OFF and autoplay off, playback stops after any track, even when more tracks follow.
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            play(trackIndex);
        }
        else if ((autoPlay || mode == Playlist.RepeatMode.ALL_TRACKS) && playlist.moveToNext(Playlist.AddMode.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // Every state change is broadcast with the state's name and the current player type.
        state = newState;
        Intent intent = new Intent("com.garvevik.laughing.broadcast.STATE_CHANGED");
        intent.putExtra("com.garvevik.laughing.extra.STATE", newState.name());
        intent.putExtra("com.garvevik.laughing.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only the reference changes; the player and trackIndex stay as they are until the next
        // play.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The playing position in milliseconds, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        // Milliseconds from MediaPlayer.getCurrentPosition.
        return (player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // Counts any non-asset item in a state other than STOPPED, preparing included.
        return state != State.STOPPED && currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist, so it goes with the playlist object. Without a
            // playlist the call does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public boolean hasNowPlayingText() {
        return state != State.STOPPED;
    }

    public String getNowPlayingText() {
        // Falls back to the no_track string before any track has been chosen.
        return (currentItem != null ? currentItem.title : getString(R.string.no_track));
    }
}

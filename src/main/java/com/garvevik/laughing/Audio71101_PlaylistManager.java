/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each step writes a PlaylistStatus both to the status field and to
 * shared preferences, where the static is* helpers read it back. The static currentPlaylist is the
 * hand-off point: a successful load or expand replaces it, and SAVE writes it out. A CANCEL intent
 * is acted on in onStartCommand on the main thread, before it joins the serial queue. It sets
 * volatile flags and cancels the file or builder, and the worker checks these after each step.
 */
package com.garvevik.laughing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71101_PlaylistManager extends IntentService {
    /**
     * Shared across the process: replaced by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded, read by EXPAND and SAVE, and also reachable through the static
     * getter and setter.
     */
    private static Playlist				currentPlaylist;

    /**
     * Every action and broadcast name is this prefix plus a suffix; with its trailing dot removed
     * it also names the preferences file that holds the status.
     */
    private static final String			actionPrefix = "com.garvevik.laughing.Audio71101.PlaylistManager.";

    private LocalBroadcastManager	broadcastManager;
    /**
     * The volatile fields are written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread in onHandleIntent, so each side must see the other's writes.
     */
    private volatile boolean 				cancelled;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name, so
     * callers set it before broadcasting.
     */
    private volatile PlaylistStatus 		status = PlaylistStatus.UNKNOWN;

    public Audio71101_PlaylistManager() {
        super("Audio71101_PlaylistManager");
    }

    // Build an Intent to load the playlist with the given filename
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, c, Audio71101_PlaylistManager.class);

        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file with any
        // timestamp is accepted.
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null whenever no playlist is produced: cancelled, stale, a FAILED file state, a
     * missing file or an I/O error. All but the FAILED case set their own status; in that case the
     * status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if ( null == playlistFile )
        {
            return playlist;
        }
        try {
            // The current time is taken before loading, so age is measured from the start of the
            // load.
            now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if ( playlistFile.isCancelled() )
            {
                // We've been cancelled.
                return playlist;
            }

            if ( playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED )
            {
                // Example with maxAgeMillis of one day (86,400,000): a timestamp 90,000,000 ms
                // before now gives an age above the limit, so the file is STALE. A timestamp in
                // the future gives a negative age and is STALE too.
                long age = (now - playlistFile.timestamp);
                if ( maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis ) )
                {
                    // The file is older than the maximum age, or its date lies in the future.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(playlistFile, this, (byte) 0);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, but currentPlaylist changes only later, when
                // onHandleIntent broadcasts the load.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch ( FileNotFoundException e ) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e  ) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // The stored string was written with name() by saveStatus, so valueOf maps it back to the
        // same constant; a missing key yields UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if ( sharedPreferences != null )
        {
            if ( sharedPreferences.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException from save all end in
     * ERROR_SAVING plus an error broadcast; success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( null != playlist && null != filename && ! "".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if ( null == playlistFile )
            {
                return;
            }
            try {
                playlistFile.save( this, filename );
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error path below.
                return;
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is kept in memory for broadcasts and persisted so that the static readers see
        // it.
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if ( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null )
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra always comes from
     * the current status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.STATUS", status.name());

        if ( null != filename )
        {
            broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", filename);
        }
        if ( null != playlistId )
        {
            broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the status field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return ( readStatus(contextWrapper) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before onHandleIntent runs, because every outcome is
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING )
        {
            // A running save is left to finish; anything else on the file is cancelled.
            if ( null != playlistFile )
            {
                if ( playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING )
                {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, unlike the file above.
        if ( null != playlistBuilder )
        {
            if ( playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING
                    || playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING )
            {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( null == intent )
        {
            return;
        }

        String action = intent.getAction();

        if ( (actionPrefix + "action.LOAD").equals(action) )
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME");
            // One day is used only when the intent carries no max-age extra.
            long maxAge = intent.getLongExtra("com.garvevik.laughing.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if ( null == filename || "".equals(filename) )
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even if a playlist came back.
                if ( cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistBuilder && playlistBuilder.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if ( null != playlist ) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if ( (actionPrefix + "action.EXPAND").equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);

            // The playlist is read once, so later changes to currentPlaylist do not affect this
            // expansion.
            Playlist oldPlaylist = currentPlaylist;

            if ( null == oldPlaylist )
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist = null;
            String oldPlaylistId = oldPlaylist.id;

            int idarrayFiles = intent.getIntExtra("com.garvevik.laughing.PlaylistManager.extra.FILES_RES_ID", 0);
            int idarrayTitles = intent.getIntExtra("com.garvevik.laughing.PlaylistManager.extra.TITLES_RES_ID", 0);
            int idarrayDescriptions = intent.getIntExtra("com.garvevik.laughing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int idarrayTypes = intent.getIntExtra("com.garvevik.laughing.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;

            // A null filename also passes this test; savePlaylist itself then reports an error for
            // it.
            if ( ! "".equals(filename) ) {
                saveAfterExpanding = intent.getBooleanExtra("com.garvevik.laughing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // A cancel that arrived before expansion starts ends here, with the old playlist's id
            // in the error.
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            } else {
                Resources resources = getResources();
                if (null != resources) {
                    // Build the expanded playlist from the resource arrays
                    playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if ( null != playlistBuilder )
                    {
                        String[] tracks = resources.getStringArray(idarrayFiles);
                        String[] titles = resources.getStringArray(idarrayTitles);
                        String[] descriptions = resources.getStringArray(idarrayDescriptions);
                        String[] trackTypes = resources.getStringArray(idarrayTypes);

                        // Repeat mode, shuffle mode, track index and position are copied from the
                        // old playlist before the tracks are added.
                        playlistBuilder.repeatMode = oldPlaylist.repeatMode;
                        playlistBuilder.shuffleMode = oldPlaylist.shuffleMode;
                        playlistBuilder.trackIndex = oldPlaylist.trackIndex;
                        playlistBuilder.trackPosition = oldPlaylist.trackPosition;
                        newPlaylist = playlistBuilder.addTracks(tracks, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancel during building takes priority over any playlist the builder returned.
            if ( null != playlistBuilder && playlistBuilder.isCancelled() )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else if ( null != newPlaylist ) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is passed the pre-expansion playlist. broadcastPlaylistExpanded
                // then makes newPlaylist current, and that playlist is saved if requested.
                AudioService.onPlaylistExpanded(oldPlaylist);
                broadcastPlaylistExpanded(newPlaylist);

                if ( saveAfterExpanding )
                {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        } else if ( (actionPrefix + "action.SAVE").equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds when this intent is handled.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME"));
        } else if ( (actionPrefix + "action.CANCEL").equals(action) ) {
            // Nothing to do here: onStartCommand processes this
        }

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if ( null != playlist )
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // currentPlaylist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist see the expanded playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with expansion, the playlist becomes current before listeners are told.
        currentPlaylist = playlist;

        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND; it
        // stays LOADING when the file state was FAILED.
        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if ( null != intent )
        {
            action = intent.getAction();

            // CANCEL must be handled here, because onHandleIntent takes queued intents one at a
            // time and would reach it only after the running work ends.
            if ( (actionPrefix + "action.CANCEL").equals(action) )
            {
                cancelled = true;

                if ( null != playlistFile )
                {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if ( null != playlistBuilder )
                {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running file or
                // builder work.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}

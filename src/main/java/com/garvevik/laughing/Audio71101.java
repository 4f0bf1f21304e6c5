/*
 * Drives a soundboard screen that lists audio tracks, plays them through a bound audio service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or manage its
 * cached download. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it. Those results arrive as local broadcasts in
 * PlaylistManagerReceiver, which replaces currentPlaylist and hands it to the audio service.
 * onStart binds the playback and cache services and registers the receivers, and onStop saves,
 * cancels, unbinds and unregisters them again, so every start is paired with a stop. Once the
 * cache service connects, CacheSyncTask brings each item's cache record in line with the files on
 * storage and with what the service is playing. Setting a sound passes a write-settings check and
 * a storage permission request, with the request code and track index held in pendingRequestCode
 * and pendingTrackIndex until the answer arrives.
 */
package com.garvevik.laughing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item click and
 * context menu listener; refreshList passes this instance to the SoundboardAdapter it creates.
 */
public class Audio71101 extends AndromoActivity implements View.OnClickListener,
        SoundboardAdapter.OnItemClickListener, SoundboardAdapter.OnItemContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Text for current track being played.
     */
    private String statusText;

    /**
     * Instance of current audio service.
     */
    private AudioService audioService;

    /**
     * Broadcast receiver to handle notifications from audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Whether audio cache service is bound or not.
     */
    private boolean audioCacheBound;

    /**
     * Whether a bind of the audio cache service has been requested or not.
     */
    private boolean audioCacheBindRequested;

    /**
     * Instance of the audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Broadcast receiver to handle notifications from set ringtone service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver to handle notifications from playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager to dispatch and receive Intents.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Task to sync cache with folder.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View for cached track info.
     */
    private View trackInfoView;

    /**
     * Saved track info vertical scroll position.
     */
    int trackInfoScrollY;

    /**
     * Saved track info title.
     */
    String trackInfoTitle;

    /**
     * Saved track info album.
     */
    String trackInfoAlbum;

    /**
     * Saved track info artist.
     */
    String trackInfoArtist;

    /**
     * Saved track info year.
     */
    String trackInfoYear;

    /**
     * Saved Shoutcast-specific track info.
     */
    String trackInfoShoutcast;

    /**
     * Saved track info description.
     */
    String trackInfoDescription;

    /**
     * Saved track item used to get track info.
     */
    AudioItem trackInfoItem;

    /**
     * Current track info loader.
     */
    TrackInfoLoader trackInfoLoader;

    /**
     * Saved address; stream info is only loaded for addresses other than this one.
     */
    volatile String lastErrorHtml;

    /**
     * Flag whether current playlist can be expanded or not.
     */
    private boolean playlistExpandable;

    /**
     * Flag whether to play the first track once playlist and service are ready.
     */
    private boolean pendingPlayFromStart;

    /**
     * Whether the activity instance is being retained across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Playlist view.
     */
    protected RecyclerView recyclerView;

    /**
     * Linear layout manager for playlist view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag whether or not to start refresh animation when item is ready.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Flag whether or not this activity needs a refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Flag whether track info is being shown or not.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist instance.
     */
    private Playlist currentPlaylist;

    /**
     * Cleared when the audio cache service disconnects.
     */
    private TrackInfoHolder trackInfoHolder;

    /**
     * Seek bar for player.
     */
    private SeekBar seekBar;

    /**
     * Current time view.
     */
    private TextView timeCurrentView;

    /**
     * Track title view.
     */
    private TextView trackTitleView;

    /**
     * Toolbar color that we should use.
     */
    private int toolbarColor;

    /**
     * Index of this activity in the list of activity classes.
     */
    int activityIndex = -1;

    /**
     * Pending permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index waiting for a permission result.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type currently being used.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast to display status.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Whether audio service is bound or not.
     */
    private boolean serviceBound = false;

    /**
     * Whether a bind has been requested or not.
     */
    private boolean serviceBindRequested = false;

    /**
     * Whether ringtone is enabled or not.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Whether notification sound is enabled or not.
     */
    private boolean notificationEnabled = true;
    /**
     * Whether alarm sound is enabled or not.
     */
    private boolean alarmEnabled = true;
    /**
     * Whether sharing a track is offered in the context menu.
     */
    private boolean shareEnabled = false;
    /**
     * Whether the share action is shown in the options menu.
     */
    private boolean showShareAction = false;

    /**
     * Flag whether repeated visibility toggles of the time textview should
     * be visible or not.
     */
    private boolean timeVisible = false;

    /**
     * Handler to provide delayed post for runnables.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; onPause compares the current rotation
     * against it, and it stays -1 if no display was returned.
     */
    private int startRotation = -1;

    /**
     * Track index read from the launching intent's AutoPlayTrack extra, with -1 meaning none;
     * refreshList or the playback connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service once the bind from onStart or playTrack completes, reconciles
     * the two playlists, and then starts any requested auto-play.
     */
    private ServiceConnection playbackConnection =
        new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            // The binder is read as a ServiceBinder whose reference yields the service;
            // audioService is checked for null again below, so a missing service skips the
            // playlist handover.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (currentPlaylist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this screen's playlist is adopted as
                // the same object, so the list shows the track and position the service already
                // holds. A non-empty playlist that does not match is left untouched on both sides.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (currentPlaylist.matches(oldPlaylist)) {
                        currentPlaylist = oldPlaylist;

                        audioService.playlistSyncMode = 1;
                        // updateCacheView returns false, so setAutoPlay receives false here and in
                        // the branch below.
                        audioService.setAutoPlay(updateCacheView());
                        updateCacheView();

                        SoundboardAdapter adapter =
                            (SoundboardAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    // The service holds no tracks yet (null or empty playlist), so it takes this
                    // screen's playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playlistSyncMode = 1;
                    audioService.setAutoPlay(updateCacheView());
                }

                updateCacheView();

                // A track named by the launching intent takes priority over playing from the
                // start; both requests are cleared so that each fires at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFromStart = false;
                    return;
                }
                if (pendingPlayFromStart) {
                    playTrack(0);
                    pendingPlayFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service, points it at the shared cache file, starts merging this
     * screen's own cache file into it, and then launches a CacheSyncTask.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Switch the service to the shared cache file
            String cacheFilename = "audio_cache.dat";
            // The shared file is opened in one of three ways. With no cache map loaded, it is
            // opened with false. With a map loaded but no current filename, it is opened with
            // true. With a different file already open, that file is saved and closed first, then
            // the shared file is opened with false. If audio_cache.dat is already current, nothing
            // changes.
            if (cacheFilename.length() > 0) {
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.openCache(cacheFilename, true);
                        }
                        else {
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.openCache(cacheFilename, false);
                        }
                    }
                }
                else {
                    audioCacheService.openCache(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String mergeFilename = "Audio71101_cache.dat";
            // Merging starts only when this screen's cache file is not already held in memory by
            // AudioCacheService.getCache and is not the file in use; AudioCacheLoader is asked to
            // merge it and then delete it.
            if (mergeFilename.length() > 0 && AudioCacheService.getCache(mergeFilename) == null
                    && !mergeFilename.equals(audioCacheService.currentFilename)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.laughing.extra.FILENAME", mergeFilename);
                intent.putExtra("com.garvevik.laughing.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // A new task is started on every connection and cancelled in onStop. It reads this
            // activity's fields from its background thread, so it needs the playlist and services
            // as they are at that moment.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio71101.this;
            cacheSyncTask.execute();

            updateCacheView();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // trackInfoHolder is dropped along with the binding, and the cache view is asked to
            // update.
            audioCacheBound = false;
            trackInfoHolder = null;
            updateCacheView();
        }
    };

    /**
     * Timer that toggles the visibility of the current time view.
     */
    private TickTimer blinkTimer = new TickTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The current value is applied before it is flipped, so successive ticks alternate
                // the view between visible and invisible; since timeVisible starts false, the
                // first tick hides it.
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time while the track is playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the bar still receives -1, and the
                    // time shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service is playing,
                    // so the loop ends after the first update made in a paused or stopped state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio71101.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                updateSeekBar();
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.laughing.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garvevik.laughing.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheView();
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist, a missing saved playlist triggers an expansion from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. The service is given the loaded
                // playlist only if it held none or held this screen's playlist, so playback of
                // another playlist is not taken over.
                boolean startSync = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(currentPlaylist)));

                // Repeat and shuffle modes come from this screen's current settings, not from the
                // loaded file, so a loaded playlist keeps the user's present choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71101_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // currentPlaylist already is the loaded playlist here, so syncPlayerToPlaylist
                    // compares the service's playlist with the loaded one and carries the
                    // service's current track over to it.
                    syncPlayerToPlaylist(currentPlaylist);

                    refreshList();

                    // The loaded playlist, with the modes just applied, is written back through
                    // the manager service.
                    savePlaylist();

                    if (startSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playlistSyncMode = 1;
                    }

                    updateShuffleIndicator();
                    updateSeekBar();
                    updateCacheView();
                }
            }
            else if ("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays
                // instead; a PLAYLIST_EXPANDED or ERROR broadcast follows.
                expandPlaylist();
            }
            else if ("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as for a loaded playlist. No savePlaylist call is needed,
                // because expandPlaylist asked the manager to save after expanding.
                boolean startSync = (audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71101_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlayerToPlaylist(currentPlaylist);

                    refreshList();

                    if (startSync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playlistSyncMode = 1;
                    }

                    updateCacheView();
                }

                // Ends the spinner started by expandPlaylist whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if (!"com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch and takes no action; only an ERROR broadcast
                // reaches here, and one without a status extra is ignored.
                String statusStr = intent.getStringExtra("com.garvevik.laughing.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for any name that is not a PlaylistStatus constant, so
                    // the extra must hold an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    // Only an expansion failure is handled, because it would otherwise leave the
                    // refresh spinner running.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this screen's playlist,
            // so another playlist's playback never moves this screen's seek bar, rows or title.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.garvevik.laughing.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.laughing.extra.STATE");
                intent.getIntExtra("com.garvevik.laughing.extra.PLAYER_TYPE", 0);

                // The whole list is redrawn so each row can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.laughing.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast carries the position itself, so the bar and time are updated
                // without asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garvevik.laughing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                updateSeekBar();
            }
            else if ("com.garvevik.laughing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            }
            else if (!"com.garvevik.laughing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.laughing.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action. An ERROR broadcast's message, when present,
                // replaces the track title and is kept in statusText.
                String message = intent.getStringExtra("com.garvevik.laughing.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring the cache service's record for each playlist item in line
     * with the files on storage and, when the audio service is bound, with its playback state. It
     * returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio71101 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needUpdate = false;

            // Without both a playlist and a cache service nothing is checked, and the task returns
            // false.
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {

                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount counts as available because the task only checks whether
                // cached files exist.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean wifiStatus = NetworkChecker.isWifiConnected();

                // With the audio service bound, the loop also mirrors playback state and starts
                // queued downloads; without it, the second loop below checks files only.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(
                        activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used instead of the service's
                    // item; a row is treated as current only when isCurrentPlaylist is also true.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // isCancelled is checked on every pass so that a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count &&
                            !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        // Items are compared by normalized URI, ignoring case; a null URI on
                        // either side means the row is not the current one.
                        boolean isCurrentItem = (currentItem != null &&
                            item.uri != null && currentItem.uri != null &&
                            AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(currentItem.uri)));

                        if (activity.audioCacheService.isItemCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A manually cached item whose file is missing, or whose storage is
                            // not available, loses its manual flag.
                            if (cacheItem.manuallyCached) {
                                // Item is manually cached

                                // Check if cached file exists
                                boolean fileExists = (externalStorageAvailable &&
                                    activity.cacheFileExists(cacheItem.filename));

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else {
                                // Item is not manually cached
                                if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Check if cached file exists
                                    boolean fileExists = (externalStorageAvailable &&
                                        activity.cacheFileExists(cacheItem.filename));

                                    // A DOWNLOADED item whose file exists gets the flag set, and
                                    // one whose file is missing is reset to NONE; either outcome
                                    // counts as a change.
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.ItemStatus.NONE);
                                    }

                                    needUpdate = true;
                                }
                            }

                            // Queued downloads start only on Wi-Fi and only for downloadable items
                            // that are not live streams. A PLAYING or STREAMING status on an item
                            // the service is not playing becomes STOPPED; for example, row 3
                            // marked PLAYING while the service plays row 5 is set to STOPPED.
                            CacheItem.ItemStatus status = cacheItem.status;
                            if (wifiStatus && status == CacheItem.ItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.ItemStatus.PLAYING ||
                                    status == CacheItem.ItemStatus.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.ItemStatus.STOPPED);

                                needUpdate = true;
                            }
                        }

                        // The service's current item takes its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the status
                        // as it was.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.ItemStatus.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.ItemStatus.PLAYING);
                                }

                                needUpdate = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri,
                                    CacheItem.ItemStatus.PAUSED);

                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Same file checks as the loop above, without playback state and without
                    // starting downloads.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.manuallyCached) {
                                // Item is manually cached

                                // Check if cached file exists
                                boolean fileExists = (externalStorageAvailable &&
                                    activity.cacheFileExists(cacheItem.filename));

                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else {
                                // Item is not manually cached
                                if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    // Check if cached file exists
                                    boolean fileExists = (externalStorageAvailable &&
                                        activity.cacheFileExists(cacheItem.filename));

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.ItemStatus.NONE);
                                    }

                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed as a Boolean; onPostExecute unboxes it.
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean needUpdate = (Boolean)result;
            // Nothing is redrawn after a cancel, when no record changed, or when the list view is
            // gone.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Build the text that describes the given item for sharing.
     * @param item The item to describe.
     * @return The listening text.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        // Example: title "Giggle", no artist, album "Live", year "1999" gives "Giggle (Live,
        // 1999)", and with artist "Ann" it gives "Giggle (Ann, Live, 1999)". An item with a link
        // gets a space and its URI appended. With no title only the URI is used, and a null item
        // leaves the text empty.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasDetails = (hasArtist || hasAlbum || hasYear);
                if (hasDetails) {
                    listeningText = title + " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }
                else {
                    listeningText = title;
                }

                if (item.hasLink()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // Every path ends here, so even an empty listeningText is formatted into the listening_to
        // resource string.
        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The same codes are used
     * as permission request codes, so onRequestPermissionsResult can map a grant back to a sound
     * type.
     */
    private void requestSetSound(final int requestCode, final int trackIndex) {
        // Stored first so the asynchronous paths, the rationale dialog and the permission result,
        // know which track and type were requested.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user confirms first. OK requests the
            // permission, while Cancel or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71101.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // Otherwise the permission is requested directly, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission is already held, so the sound is set at once and the pending values
            // are cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio71101_playlist.json with the given maximum
     * age; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvevik.laughing.Audio71101.PlaylistManager.action.LOAD", null,
            this, Audio71101_PlaylistManager.class);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME",
            "Audio71101_playlist.json");
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fill the saved track info fields from the given item and stream info.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // The empty StreamInfo is compared by reference, so only that exact instance means no
        // stream info. With a song title, the dialog title becomes the item title, two line
        // breaks, then the song title. The stream text lists status, current listeners against
        // capacity, peak, maximum and bitrate, one per line.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                item.title + nl + nl + streamInfo.getSongTitle() :
                item.title;
            shoutcast = getString(streamInfo.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline)
                + nl + getString(R.string.metadata_current_listeners,
                streamInfo.currentListeners, streamInfo.listenerCapacity) + nl + getString(
                R.string.metadata_peak_listeners,
                streamInfo.peakListeners) + nl + getString(
                R.string.metadata_max_listeners,
                streamInfo.maxListeners) + nl + getString(R.string.metadata_bitrate,
                streamInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared for this path, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a loader callback. The loader and pending item are cleared because loading is
     * over, and the dialog work is posted to the handler created with this activity so it runs on
     * that thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates a fresh one.
                    removeDialog(3);

                    setTrackInfo(item, streamInfo);
                    // A newly shown info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, the playlist and the stored preference so all three agree.
     * A non-empty text is shown in one reused toast, so quick taps replace its text instead of
     * queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        saveRepeatMode(mode);

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(
                        this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean updateSeekBar() {
        return false;
    }

    /**
     * Whether the cached file with the given name exists.
     */
    private boolean cacheFileExists(String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // path comes from the cache service and is checked on disk.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
            new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True for a non-null URI that differs from lastErrorHtml; while lastErrorHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastErrorHtml));
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when canWriteSettings is false. After the user confirms, the system write-settings
     * screen opens with request code 50, and onActivityResult resumes through requestSetSound with
     * the stored code and track.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app directly
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.garvevik.laughing"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * Hands playlist to the audio service while keeping the service's current track selected in
     * it. The field-by-field check compares the service's playlist with currentPlaylist. When they
     * differ, playlist must match the service's playlist; otherwise the method returns without
     * giving the service anything.
     */
    private void syncPlayerToPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();

                // Compare the service playlist with the current one field by field
                boolean equalsPlaylist;
                // The same object needs no field comparison.
                if (currentPlaylist != oldPlaylist) {
                    equalsPlaylist = currentPlaylist instanceof Playlist
                        && EqualityUtils.areEqual(oldPlaylist.type, currentPlaylist.type)
                        && EqualityUtils.areEqual(oldPlaylist.id, currentPlaylist.id)
                        && EqualityUtils.areEqual(oldPlaylist.name, currentPlaylist.name)
                        && EqualityUtils.areEqual(oldPlaylist.audioFolder, currentPlaylist.audioFolder)
                        && EqualityUtils.areEqual(oldPlaylist.shuffleMode, currentPlaylist.shuffleMode)
                        && EqualityUtils.areEqual(oldPlaylist.description, currentPlaylist.description)
                        && EqualityUtils.areEqual(oldPlaylist.repeatMode, currentPlaylist.repeatMode)
                        && EqualityUtils.areEqual(oldPlaylist.imageUrl, currentPlaylist.imageUrl)
                        && EqualityUtils.areEqual(oldPlaylist.items, currentPlaylist.items)
                        && EqualityUtils.areEqual(oldPlaylist.className, currentPlaylist.className);
                }
                else {
                    equalsPlaylist = true;
                }

                if (!equalsPlaylist) {
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }

                    // If the old playlist's current index still names the service's item, that
                    // index is reused as is. Otherwise the item is searched in the new playlist,
                    // first with equals and then by URI ignoring case; for example, a service item
                    // "B.mp3" found as "b.mp3" at position 4 gives index 4. If neither search
                    // finds it, -1 fails isValidIndex and the playlist's index is left unchanged.
                    int currentItemIndex = oldPlaylist.getCurrentIndex();
                    if (currentItemIndex == -1 || !AudioItem.isSameItem(
                            oldPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentItemIndex = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                for (int i = 0, size = playlist.items.size(); i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        currentItemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentItemIndex == -1) {
                                String currentUri = currentItem.uri;
                                if (playlist.items != null && currentUri != null) {
                                    for (int i = 0, size = playlist.items.size(); i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            currentItemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (playlist.isValidIndex(currentItemIndex)) {
                        playlist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The service's track index is copied whenever the service had a playlist,
                // including when the playlists were equal.
                playlist.trackIndex = audioService.getTrackIndex();
            }

            // Also reached when the service had no playlist, in which case the new playlist is
            // simply handed over.
            audioService.setPlaylist(playlist);
            audioService.playlistSyncMode = 1;
        }
    }

    /**
     * Set the status text to the given string.
     * @param status The text to set.
     */
    private void setTrackTitle(String status) {
        // statusText is kept so that onSaveInstanceState can restore the title after recreation.
        // The view is looked up lazily because playTrack and onStop clear the cached reference.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    /**
     * Play track with given index.
     * @param index The index of the track item to play.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        SoundboardAdapter adapter = (SoundboardAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so if the adapter cannot resolve the index, or no
        // service is bound, no playback starts; the playlist's index has still been moved.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playlistSyncMode = 1;
            // Auto-play is turned off, and the play intent carries the explicit track index
            // instead.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.garvevik.laughing.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view reference is dropped so setTrackTitle looks it up again.
            trackTitleView = null;
            // With no connection yet, the same intent is used to bind, so the service started here
            // also reaches playbackConnection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the given index item as either a ringtone, notification sound, or
     * alarm sound depending on given type.
     * @param index The index of item we want to use as ringtone.
     * @param type The type to use, either RingtoneManager.TYPE_RINGTONE,
     *    TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void setAsSound(int index, int type) {
        // Checks run in this order: mounted storage, a playlist, a valid index, a non-null item,
        // not a live stream, and a phone for ringtones; each failure shows a toast and stops. On
        // success SetRingtoneService receives the item, the playlist's audio folder and the sound
        // type.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone radio can still set notification and alarm sounds.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvevik.laughing.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garvevik.laughing.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.audioFolder);
                    intent.putExtra("com.garvevik.laughing.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean updateCacheView() {
        return false;
    }

    /**
     * Return name of the given sound type.
     * @param type The sound type needed.
     * @return The name of the sound type.
     */
    private String getSoundTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // setAsSound's callers here pass only those three.
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static boolean updateShuffleIndicator() {
        return false;
    }

    /**
     * Get the name of the event for analytics use.
     * @return The event name for analytics.
     */
    private static String getEventName() {
        // Lower-cases "Soundboard" and joins it with "event", giving "soundboard_event".
        return (("Soundboard").toLowerCase() + "_" + "event");
    }

    /**
     * Expand the current playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.laughing.Audio71101.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio71101_PlaylistManager.class);

        // A playlist holding only id, type, modes and class name is set as the manager's current
        // playlist before the service starts; the extras name the resource arrays with the track
        // files, titles, descriptions and types.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Audio71101/playlist_0";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio71101_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71101_track_files);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71101_track_titles);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71101_track_descriptions);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71101_track_types);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME",
            "Audio71101_playlist.json");
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // arrives.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new SoundboardAdapter(this,
                this, this, currentPlaylist));
        }
        else {
            SoundboardAdapter adapter = (SoundboardAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll position comes from this activity's preferences, where saveScroll stored it.
        restoreScroll();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.matches(
                    audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it never interrupts this playlist's own playback or pause.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (pendingPlayFromStart) {
                boolean isCurrentPlaylist = currentPlaylist.matches(
                    audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending, there is nothing to reset.
                return;
            }

            pendingPlayFromStart = false;
        }
    }

    /**
     * Get the repeat mode we are using for current playlist.
     * @return The repeat mode we are using.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the fallbacks to the playlist, the
        // service and OFF apply only when no preferences object is returned.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the shuffle mode we are using for current playlist.
     * @return The shuffle mode we are using.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.laughing.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name; saveRepeatMode writes name(), so values it wrote read back correctly.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        else {
            result = null;
        }
        return result;
    }

    private void saveRepeatMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getSharedPreferences("com.garvevik.laughing.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            // Looked up lazily and cached; onStop does not clear this reference, unlike the title
            // view.
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void restoreScroll() {
        // Restore index and position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing value gives 0, which scrolls to the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, returned when no row is fully
            // visible (for example an empty list), is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save list view item positions
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service whose playlist matches this screen's; the prev and next
        // buttons and AudioServiceReceiver use it to choose between the service and local state.
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(
                audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result;
        // Android versions before 6.0 (API 23) have no per-app write-settings grant, so the check
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports no
        // phone.
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY fails here, unlike the check in
        // CacheSyncTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // If the options menu does not exist yet, the flag defers the spinner until
        // onCreateOptionsMenu finds the refresh item.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
        }

        startProgressWhenActionReady = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenActionReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.laughing.Audio71101.PlaylistManager.action.SAVE", null,
            this, Audio71101_PlaylistManager.class);
        intent.putExtra("com.garvevik.laughing.PlaylistManager.extra.FILENAME",
            "Audio71101_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so that is set
        // before the SAVE service starts.
        Audio71101_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share),
        // and its item id is the track position, which onContextItemSelected decodes. An invalid
        // position adds no entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the ringtone setting and a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71101_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by requestWriteSettings.
        // Once the grant is held and a request is still pending, the storage permission step
        // follows; without the grant the pending request is dropped. Every code is also passed to
        // super.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // The service is given this playlist and asked to play its current index, or index 0
        // without a playlist, with player type 1.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playlistSyncMode = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                int trackIndex = (currentPlaylist != null ?
                    currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.garvevik.laughing.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.garvevik.laughing.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track; otherwise only
            // the playlist's own index moves and the list is redrawn. Next below follows the same
            // rule.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else {
                if (currentPlaylist != null) {
                    currentPlaylist.moveToNext(Playlist.AddMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
            // each step in the shared toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();

        // An item id of -1 carries no track position and is left to the superclass.
        if (itemId == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            int groupId = item.getGroupId();
            // The item id is the track position stored by onCreateItemContextMenu.
            int trackIndex = itemId;
            switch (groupId) {
                // Group 6 starts the track info flow: showDialog(3) shows the progress dialog, and
                // onPrepareDialog starts loading for trackInfoItem.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    result = true;
                    break;
                }
                case 1: {
                    // The write-settings grant is checked first and the storage permission follows
                    // in requestSetSound, so both steps must pass before setAsSound runs. Groups 2
                    // and 3 follow the same order.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }

                    result = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }

                    result = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }

                    result = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String text;
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                                }

                                // The text is sent through the system share chooser as plain text.
                                intent = new Intent(
                                    Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    result = true;
                    break;
                }
                case 11:
                    // Downloads the track and plays it when done: a play intent for AudioService,
                    // wrapped in a PendingIntent, goes with the download request. Live streams and
                    // items that are not downloadable are skipped.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()) {

                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntent.getService with flags 0 hands back an existing one
                            // when both the request code and the intent match.
                            int requestId = IdGenerator.nextId();
                            String title = audioItem.title;

                            Intent autoplayIntent = new Intent(
                                "com.garvevik.laughing.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                            autoplayIntent.putExtra("com.garvevik.laughing.extra.TRACK_INDEX",
                                trackIndex);
                            autoplayIntent.putExtra("com.garvevik.laughing.extra.PLAYER_TYPE",
                                1);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.garvevik.laughing.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.garvevik.laughing.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71101_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.garvevik.laughing.extra.TITLE", title);
                            }

                            // A second PendingIntent, which reloads the playlist file, travels
                            // inside the play intent.
                            Intent playlistLoadIntent =
                                Audio71101_PlaylistManager.createLoadIntent(this,
                                "Audio71101_playlist.json");
                            PendingIntent playlistLoadResult =
                                PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    playlistLoadIntent, 0);
                            autoplayIntent.putExtra("com.garvevik.laughing.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadResult);

                            PendingIntent downloadResult =
                                PendingIntent.getService(this, requestId,
                                autoplayIntent, 0);
                            if (downloadResult != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested through a DOWNLOAD intent carrying the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false,
                                        true, downloadResult);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "com.garvevik.laughing.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.garvevik.laughing.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("com.garvevik.laughing.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvevik.laughing.extra.AUTOPLAY_INTENT",
                                        downloadResult);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    result = true;
                    break;
                case 12:
                    // Downloads without playing, through the bound service or a DOWNLOAD intent
                    // with AUTOPLAY set to false.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.garvevik.laughing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvevik.laughing.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.garvevik.laughing.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;
                case 13:
                    if (currentPlaylist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.ItemStatus status = audioCacheService.cacheMap.getItemStatus(uri);
                                // Only queued or running downloads can be cancelled
                                if (status == CacheItem.ItemStatus.QUEUED ||
                                        status == CacheItem.ItemStatus.DOWNLOADING) {
                                    // The cancel goes to FileDownloader along with the current
                                    // time and the cache file name in use.
                                    Intent intent = new Intent(
                                        "com.garvevik.laughing.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(),
                                        FileDownloader.class);
                                    intent.putExtra("com.garvevik.laughing.extra.FROM_URI", uri);
                                    intent.putExtra("com.garvevik.laughing.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                    intent.putExtra("com.garvevik.laughing.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }

                    result = true;
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the selected track.
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;
                case 16: {
                    // Pause, and stop in group 17, apply only when this row is the service's
                    // current track in the same playlist.
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.playlistSyncMode = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    result = true;
                    break;
                }
                case 17: {
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.playlistSyncMode = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }

                    result = true;
                    break;
                }
                case 18: {
                    if (audioService != null &&
                            currentPlaylist != null) {
                        boolean update = false;

                        // The service's current track is rewound; any other track only has its
                        // saved progress reset to 0, which needs the cache service bound. The list
                        // is redrawn only if something changed.
                        if (currentPlaylist.matches(
                                audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.playlistSyncMode = 1;
                            audioService.setAutoPlay(false);

                            audioService.rewind();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                    currentPlaylist.getItemUri(trackIndex), 0);
                            }

                            update = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                currentPlaylist.getItemUri(trackIndex), 0);

                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    result = true;
                    break;
                }
                case 19:
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.garvevik.laughing.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.garvevik.laughing.extra.FROM_URI",
                                    audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71101_activity_title);

        // Several methods call recyclerView.getAdapter() without a null check, so this lookup must
        // find the view.
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is found by matching the class name against the package name, a ".", and each
        // entry of activity_000_classes; for example, an entry "Audio71101" matches
        // "com.garvevik.laughing.Audio71101". With no match it stays -1.
        if (activityIndex == -1) {
            String[] activityClassList =
                getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String baseName = getPackageName() + ".";
            for (int i = 0, size = activityClassList.length; i < size; ++i) {

                if (className.equals(baseName + activityClassList[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean justHidden = false;

        if (savedInstanceState != null) {

            // Restores what onSaveInstanceState wrote. A saved trackInfoItem means track info was
            // still loading, which is recorded in justHidden.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            justHidden = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to play once both the playlist and the service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFromStart = false;

        // While the manager is already loading or expanding, no new request is made, and its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio71101_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used when a track info dialog was showing or loading, and
                // otherwise one day.
                loadPlaylist(showingTrackInfo || justHidden ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);

                playlistBuilder.id = "Audio71101/playlist_0";
                playlistBuilder.state =
                    Playlist.PlaylistBuilder.PlaylistBuilderState.FROM_RESOURCES;

                Resources res = getResources();
                playlistBuilder.setTracks(res.
                        getStringArray(R.array.Audio71101_track_files),
                    res.getStringArray(R.array.Audio71101_track_titles),
                    res.getStringArray(R.array.Audio71101_track_descriptions),
                    res.getStringArray(R.array.Audio71101_track_types));
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();

                currentPlaylist = playlistBuilder.build();

                refreshList();
            }
        }
        else {
            // Without saved state, the expandable flag is computed now; with saved state, the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back.
            if (Audio71101_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            findViewById(R.id.contentAdLayout));

        // The rotation at creation is kept so that onPause can tell a rotation apart from leaving
        // the screen.
        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            /*
             * Audio track info dialog
             */
            case 2:
                // A fresh view is inflated for each dialog instance and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its fields.
                trackInfoView =
                    LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog =
                    builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so it is not saved
                                // as open or filled again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.
                    setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running loader, forgets the item and removes
                            // the dialog, so the next request creates it fresh.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                dialog = infoDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is either forced into the toolbar with its icon or removed from the
        // menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.
                        ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is remembered only when a refresh action is needed; a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped unless the instance is being retained across a configuration change,
        // which keeps audio playing through a rotation.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
        }

        // A running track info loader is cancelled so that its work stops with the activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        // Only the reference is dropped here; the binding itself was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList can restore it
                // when the new list arrives.
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only when a playlist exists; otherwise false lets the
                // superclass try.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            case R.id.share: {
                String shareMessage = "";
                // The message prefers the service's now-playing text (skipping the no_track
                // string) plus the current item's link, then the playlist's current item, and
                // finally the screen title.
                if (audioService != null && audioService.hasNowPlayingText()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(
                        R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to,
                            nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareMessage = buildListeningText(currentPlaylist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.
                    ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    shareMessage);

                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                result = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            default:
                result = false;
                break;
        }

        // Items not handled here, or handled with false, go on to the superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playing audio is stopped when the screen is left, but not when the display rotation
        // differs from the one recorded in onCreate. For example, created at ROTATION_0 and paused
        // at ROTATION_90, playback continues.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)
                    getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (startRotation == currentRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The list position is saved on every pause for restoreScroll.
        saveScroll();

        // Reset here so that only an onRetainCustomNonConfigurationInstance call after this pause
        // marks the instance as retained for onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Runs on every showDialog(2); nothing is filled unless track info is meant to be
                // shown and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleTextView = trackInfoView.
                    findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.
                        setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                }

                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty, and is removed from
                // the layout with GONE otherwise.
                View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.
                        findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.
                    findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.
                    findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.
                    findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // showDialog(3) shows the progress dialog, and this branch starts the loader whose
                // callback replaces it with dialog 2.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Stream info is fetched only for a URI other than lastErrorHtml;
                        // otherwise the dialog opens at once with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoLoader.Listener infoListener =
                                new StreamInfoLoader.Listener() {
                                @Override
                                public void onStreamInfoLoaded(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoLoader streamInfoLoader =
                                new StreamInfoLoader(infoListener);
                            trackInfoLoader = streamInfoLoader;
                            streamInfoLoader.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoLoader.Listener infoListener =
                            new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album,
                                    final String artist, final String year) {
                                // The callback clears the loader state immediately and posts the
                                // UI work to the handler.
                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // An empty loaded title falls back to the item's
                                            // title, and the stream text is cleared for a file
                                            // track.
                                            trackInfoTitle = (title != null && title.length() > 0 ?
                                                title : item.title);
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Packaged asset files are read through an AssetFileDescriptor; other
                        // tracks are read from their URI by RemoteTrackInfoLoader.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader audioTrackInfoLoader =
                                new AssetTrackInfoLoader(infoListener);
                            trackInfoLoader = audioTrackInfoLoader;
                            try {
                                String audioFilename = item.uri;
                                // A dialog restored after a recreation comes before the playlist
                                // is loaded again; the sound is then looked for without a folder.
                                String playlistAudioFolder = (currentPlaylist != null ?
                                    currentPlaylist.audioFolder : null);
                                // Example: folder "sounds" and URI "laugh.mp3" give
                                // "sounds/laugh.mp3"; a null or empty folder leaves "laugh.mp3".
                                String assetPath = (playlistAudioFolder != null &&
                                    !"".equals(playlistAudioFolder) ?
                                    playlistAudioFolder + "/" + audioFilename : audioFilename);

                                AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                                audioTrackInfoLoader.
                                    execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException ex) {
                                // A file that cannot be opened ends loading and removes the
                                // progress dialog without showing any track info.
                                ex.printStackTrace();

                                trackInfoLoader = null;

                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoLoader streamTrackInfoLoader =
                                new RemoteTrackInfoLoader(infoListener);
                            trackInfoLoader = streamTrackInfoLoader;
                            streamTrackInfoLoader.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // With no item to load, the progress dialog is removed right away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry for the current mode; any other mode checks OFF.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those passed by requestSetSound; on a grant, the stored track is set
        // as that sound type. A denial or an empty result array sets nothing. The pending values
        // are cleared in every case, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: a status of EXPANDED starts a new expansion,
        // and SAVED reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio71101_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as surviving a configuration change, so onDestroy and onUserLeaveHint
        // leave playback running.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while track info is loading, so its presence on restore marks an
        // interrupted load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html",
        lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is captured only while it is open; otherwise no scroll is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while one is pending or active; onStop resets both.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The soundboard service is bound with player type 1, and playbackConnection reads the
            // resulting binder's service as an AudioService.
            Intent playIntent = new Intent("com.garvevik.laughing.soundboard.action.START", null,
                    this,
                    SoundboardService.class);
            playIntent.putExtra("com.garvevik.laughing.extra.PLAYER_TYPE", 1);
            bindService(playIntent, playbackConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null field; onStop
        // unregisters it and nulls the field again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.laughing.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevik.laughing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.laughing.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.laughing.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.laughing.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvevik.laughing.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvevik.laughing.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevik.laughing.Audio71101.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // by expandPlaylist already asks to save afterwards.
        if (playlistExpandable && !Audio71101_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task ends its loop and keeps onPostExecute from redrawing the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its callback, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }

        // Unregister since the activity is not visible
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again on next use, and the refresh spinner is
        // stopped along with any deferred start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 keeps the previous toolbarColor.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves the screen on purpose, for example with the Home key; playing
        // audio is stopped unless the instance is being retained.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout; it must contain the views that onCreate and the other
        // methods look up by id, including the recycler.
        setContentView(R.layout.audio_main);
    }
}

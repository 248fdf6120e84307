/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, while
 * cancel requests take effect at once on the main thread. Each step records a PlaylistStatus both
 * in memory and in shared preferences, so other components can poll it through readStatus,
 * isLoading, isSaving and isExpanding. A successful load or expansion replaces the static current
 * playlist and is handed to AudioService. Every outcome is reported as a local broadcast carrying
 * the filename, the playlist id or the status name. Loading can reject a playlist file that is too
 * old. Expanding builds a new playlist from four string-array resources on top of the current one,
 * and can go on to save it.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610335361_065ab1ce90_PlaylistManager extends IntentService {

    /**
     * Used to build the action names and returned by getKeyPrefix.
     */
    private static final String KEY_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audioplayer_1610335361_065ab1ce90.PlaylistManager.";

    private static final String PREFS_NAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audioplayer_1610335361_065ab1ce90.PlaylistManager";

    private static final String ACTION_LOAD =
            KEY_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            KEY_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            KEY_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            KEY_PREFIX + "action.CANCEL";

    /**
     * Extras use a shorter prefix than the actions and broadcasts, so senders and receivers must
     * use these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcast actions are sent only through LocalBroadcastManager, so they reach receivers in
     * this process only.
     */
    private static final String BROADCAST_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audioplayer_1610335361_065ab1ce90.PlaylistManager.";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            BROADCAST_PREFIX + "broadcast.ERROR";

    /**
     * The loader and expander are created on the worker thread but read on the main thread in
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. Loads, expansions and saves all read or replace
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * This is only ever set to true, so once a cancel arrives, every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * This mirrors the last value that updateStatus persisted, and it is sent as the status name
     * in not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1610335361_065ab1ce90_PlaylistManager() {
        super("Audioplayer_1610335361_065ab1ce90_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1610335361_065ab1ce90_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. The stored value must be the name of a PlaylistStatus
        // constant, because valueOf throws on any other string; saveStatus only writes name().
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new status as soon as this returns.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving as well as loading, because an expansion can finish with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status moves to LOADING before the filename is checked, so pollers see the
                // request even if it fails at once.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent carries no max-age extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);   // one day
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can arrive while open or readPlaylist is running, so the result is
                // checked after the fact. The expander may be left over from an earlier expand in
                // this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // This covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a loader that
                    // is not cancelled and not failed yet yields no playlist. Receivers tell these
                    // apart by the status extra.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read into a local once, so a concurrent replacement
                // cannot change the source partway through the expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = source.id;

                // All four resource ids must be supplied. getStringArray throws
                // Resources.NotFoundException for the default id of 0.
                int filesArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descArrId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                int trackTypesArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded here. A null filename with the save flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding  = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                source.id, source.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesArrId);
                            String[] titles = resources.getStringArray(titlesArrId);
                            String[] desc = resources.getStringArray(descArrId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrId);
                            // Carries the source metadata over so the expanded playlist keeps the
                            // same folder, modes and class name.
                            expander.folder = source.folder;
                            expander.expandMode = source.expandMode;
                            expander.shuffleMode = source.shuffleMode;
                            expander.repeatMode = source.repeatMode;
                            expander.className = source.className;
                            // The tracks come from four parallel string arrays and are added to a
                            // copy of the source's id and title. The built playlist is a new
                            // object, and the source is left as it was.
                            expanded = expander.addTracks(files, titles, desc, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before listeners are told.
                    // broadcastPlaylistExpanded then makes it the current playlist, and that
                    // happens before any save.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
     * at a time. A cancel queued there would only run after the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so an in-progress write is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is taken from before open(). A negative age (timestamp in the future)
                // counts as stale. Example: max 86,400,000 and a timestamp 90,000,000 ms old gives
                // STALE and a null result.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled without failing, the status stays LOADING and null
                // is returned. The caller's cancellation check then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // The check runs only for a positive maximum. A maximum of 0 or below accepts
                    // a file of any age.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH only after readPlaylist returns. If it throws,
                        // the catches below set NOT_FOUND or ERROR_LOADING instead.
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps the playlist to be written. A
            // later cancel or onDestroy then acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is reached when the playlist is null, when the filename is null or empty, or when
        // write throws. Every such case is reported with the filename.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared current playlist here, just before listeners
            // are told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each extra is added only when it is present, so receivers must allow for a missing
        // filename or playlist id.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

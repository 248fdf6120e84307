/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a PlaylistStatus both in a field and
 * in private SharedPreferences. A static current playlist links the steps: a successful load or
 * expand replaces it, and expand and save read it as their source, so an expand or save needs a
 * playlist set beforehand by a load or by setCurrentPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the service and marks the active loader or
 * expander cancelled while onHandleIntent is still working. Static queries such as getStatus and
 * isExpanding read the persisted status, so callers can check progress from any Context without
 * binding to the service.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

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

public class Audio628602_PlaylistManager extends IntentService {


    /**
     * Saves playlists to files, and loads them from files.  Consider this to
     * be an IntentService-enabled wrapper around the methods in the Playlist
     * class that save/restore playlists.
     * 
     * The following special methods are provided to create preconfigured intents:
     * 
     * createLoadIntent(): creates an intent to load a playlist
     * 
     * 
     * 
     * Other methods return a filename, playlist ID, or status value.
     */

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_TITLES_RES_ID =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Preferences file holding the last status under STATUS_KEY; putStatus writes it and getStatus
     * reads it, so both must keep using this same name.
     */
    private static final String PREFSNAME =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_CANCEL =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_SAVED";                
    public static final String BROADCAST_ERROR =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key under which the status enum's name() is stored in the PREFSNAME preferences.
     */
    public static final String STATUS_KEY = "STATUS";

    
    /**
     * Shared by every instance of the service in the process and by the static accessors; it is
     * the source for ACTION_EXPAND and ACTION_SAVE and is replaced after each successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast send its current name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked on the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is reading or writing so onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled; savePlaylist reuses it for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept while expanding so a cancel intent or onDestroy can call cancel() on it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio628602_PlaylistManager() {
        super("Audio628602_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist with the given filename, accepting
     * a saved version of any age.
     * @return Intent of type ACTION_LOAD with appropriate extras
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628602_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, unlike the one-day default onHandleIntent
        // uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist with the given filename, keeping a saved version if it
     * is not older than maxAgeMillisecs (no limit if maxAgeMillisecs is 0).
     * If the playlist file (filename) is not found, then the returned playlist
     * will be null.
     * @return the loaded playlist; null if it is stale, missing, not loadable
     * or the loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Published to the field before opening so a cancel arriving during open or read can reach
        // this loader.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        if (loader != null) {
            try {
                // Time is taken before open so the time spent opening does not count toward the
                // playlist's age.
                long nowTime = System.currentTimeMillis();
                loader.open(this, filename);
                // Only load playlist if not cancelled
                Playlist playlist;
                // A cancelled open returns null without setting a status; the caller checks for
                // cancellation itself. A failed open ends in ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillisecs 86400000 (one day) and a timestamp 90000000 ms
                    // before nowTime gives an age of 90000000, over the limit, so STALE is set and
                    // null returned; a timestamp after nowTime gives a negative age, also STALE,
                    // while maxAgeMillisecs 0 skips both checks.
                    long ageMillisecs = nowTime - loader.timestamp;
                    if (maxAgeMillisecs > 0L &&
                            (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist); // notify AudioService
                    return playlist;
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own NOT_FOUND status so receivers of the not-loaded
                // broadcast can tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
        return null;
    }
    
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status comes from preferences, not from a service instance, so this works from any
        // ContextWrapper whether or not the service is running.
        final SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // The stored text is the name() that putStatus wrote, which valueOf maps back to the
            // enum; with no key stored the result stays UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
         }
        return status;
    }

    
    public static String getPrefsName() {
        return "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.";
    }

    /**
     * Sets the single current playlist for expanding,
     * saving and loading.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio628602_PlaylistManager.currentPlaylist = playlist;
    }
    

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename skips writing and falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Writing goes through the shared loader field; because status is SAVING, onDestroy
            // leaves this loader alone instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on invalid input or after an IOException from write; the error broadcast carries
        // ERROR_SAVING as its status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field for this instance and persists the same value so the static queries see
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }


    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFSNAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the value is written, rather than writing
                // in the background.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The status sent is the field's value, so callers set the failing status first, as every
        // caller here does.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Both states are set at the start of the matching action in onHandleIntent and read back here
     * from preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * SAVING is set by ACTION_SAVE and by savePlaylist, including a save that follows an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate () {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
        // Loads and saves share the loader field, so the SAVING status is what tells a running
        // save apart from a load that can be cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // If we're saving the playlist, make sure it is not interrupted
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expansion still pending or running is cancelled so it does not outlive the service.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    /**
     * Loads, expands or saves the playlist.
     */
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so a load, expand
        // and save never run at once in one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies when the extra is absent; 0, as createLoadIntent
                // sends, accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails early with ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation may have marked the flag, the loader or an expander left from an
                // earlier expand, so each is checked; any of them makes the result
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and that
                    // status goes out with the broadcast.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the current playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once so a setCurrentPlaylist call during expansion
                // cannot change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    // Error: there's no playlist to expand!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each of the four ids must name a string array resource; an absent extra yields
                // 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, since only the empty string is excluded, and
                // then makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                                && !"".equals(filename);
    
                // Cancellation is checked once before resources are read; a cancel during
                // expansion is caught later through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist == null) {
                    // No playlist to expand
                } else {
                    // Load all of the resources
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Expand the current playlist
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The source's folder and modes are copied onto the expander before
                            // tracks are added, so they are set when build() runs.
                            expander.folder = sourcePlaylist.folder;
                            expander.expandMode = sourcePlaylist.expandMode;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.className = sourcePlaylist.className;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }

                    }
                }
                // A null expander means resources were unavailable, so expandedPlaylist stays null
                // and ERROR_EXPANDING follows; a cancelled expander ends as CANCELLED_EXPANDING
                // whatever it built.
                if (expander == null || !expander.isCancelled()) {
    
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist); // notify service
                        // Let clients know that this playlist is expanded
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Only save playlist if requested
                        if (saveAfterExpanding) {
                            // The save runs within the same request and moves the status on from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; a null current playlist or a missing
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    
    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a cancel can act
     * while an earlier intent is still inside onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)  {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, which also applies to a loader that is
                    // writing a save.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() ends the service, and onDestroy then cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued; the cancel then reaches
        // onHandleIntent, which does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }




}

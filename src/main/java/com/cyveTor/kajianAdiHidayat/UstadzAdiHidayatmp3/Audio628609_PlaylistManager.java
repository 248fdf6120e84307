/*
 * Loads playlists from local files, builds ("expands") the current playlist from string-array
 * resources, and saves playlists, handling one request intent at a time on the IntentService
 * worker thread. onHandleIntent dispatches on the action, while loadPlaylist and savePlaylist do
 * the file work through Playlist.PlaylistLoader; results go out as local broadcasts carrying the
 * filename, playlist id or status name. Every status change goes through setStatus, which keeps
 * both the volatile field and a SharedPreferences copy, so static queries such as isExpanding work
 * from other components. The static currentPlaylist links the actions: LOAD and EXPAND set it, and
 * EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, which flags
 * cancellation and cancels any live loader or expander.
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
 * Loads, expands and saves playlists off the UI thread, and broadcasts the results.
 */
public class Audio628609_PlaylistManager extends IntentService {


    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate before any intent is handled, so the broadcast helpers use it without a
     * null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist loader used during loading and saving threads.
     * The UI thread can also cancel an in-progress loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The playlist expander used during expanding threads.
     * The UI thread can also cancel an in-progress expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Most recently observed processing status.
     * Initial status is UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This flag is set when a CANCEL action arrives.
     */
    private volatile boolean cancelled;

    /**
     * Creates an IntentService, with a worker thread that runs when clients call startService(Intent).
     */
    public Audio628609_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio628609_PlaylistManager");
    }

    /**
     * Prefix for the four request actions only; the broadcast actions and the extras are separate
     * literal strings.
     */
    private static final String ACTION_PREFIX
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.action.";

    /**
     * Start the playlist manager to load, expand, and save playlists.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * EXPAND builds a new playlist from the current one plus the string arrays named by the four
     * *_RES_ID extras.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * SAVE writes the current playlist to the file named by EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * CANCEL is acted on in onStartCommand, before it reaches the worker queue.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default age limit for a LOAD intent that lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;

    /**
     * Builds an explicit intent for this service; the 0 age limit makes loadPlaylist accept a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio628609_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // No limit on the age of the playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Zero or negative turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carried both by request intents and by the result broadcasts.
     */
    private static final String EXTRA_FILENAME
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";

    /**
     * Read with a default of false, so EXPAND saves only when asked.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus name on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";

    /**
     * Package-visible so receivers can read the playlist id from broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String-array resource ids; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Loads a playlist from a file.
     *
     * @param filename       name of a local file where the playlist is stored.
     * @param maxAgeMillisec maximum age of playlist before it is considered stale.
     *                       Use 0 for unlimited age.
     * @return the loaded playlist, or null if it is missing, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Stays null on every path except a fresh, successful read.
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while open or read is
        // running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        try {
            // The current time is taken before open, so age is measured against the moment loading
            // began.
            long timestamp = System.currentTimeMillis();
            loader.open(this, filename);
            // A failed open ends in ERROR_LOADING; a cancelled one returns without a status.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            long age = timestamp - loader.timestamp;
            // Example: now 100,000,000, stored 20,000,000 gives age 80,000,000, which is within
            // 86,400,000, so the playlist is read; a negative age (stored time in the future)
            // counts as stale unless the limit is 0 or less.
            if ((maxAgeMillisec <= 0L) || (age >= 0 && age <= maxAgeMillisec)) {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before the caller checks for cancellation.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first to report
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the value written by saveStatus, giving UNKNOWN when the key is absent; valueOf relies
     * on the stored string being an enum name, which saveStatus guarantees by writing
     * status.name().
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Static, so the playlist outlives a single intent or service instance; LOAD and EXPAND write
     * it on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a local file.
     *
     * @param playlist the playlist to store.
     * @param filename name of a local file where the playlist will be stored.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Rejected before SAVING is set; broadcastError then reports ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVE already set this, but the EXPAND path arrives here from EXPANDED, so it is set
        // again.
        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist for writing replaces any earlier loader in the field.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError reads it right after a setStatus call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private static final String ACTION_PLAYLIST_LOADED
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String PREFS_NAME
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * commit writes synchronously on the worker thread, so a getStoredStatus call made after it
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private static final String ACTION_PLAYLIST_SAVED
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR_PROCESSING_PLAYLIST
            = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.ERROR";

    /**
     * The status name is always attached; filename and playlist id only when non-null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_PROCESSING_PLAYLIST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work without a running
     * service; onDestroy does not reset it, so it reflects the last setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        // The loader is left running during SAVING so an in-progress write can finish; otherwise a
        // pending or running loader is marked cancelled directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel the loader

        // A pending or running expander is cancelled so the worker's cancellation checks end the
        // EXPAND.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel(); // cancel the expander

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means a one-day limit; createLoadIntent sends 0 for no limit.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);

            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // A cancellation that arrives during the read overrides the result, even when a
            // playlist was read; an already-cancelled expander also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before broadcasting, so receivers that call
                    // getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }

        /*
         * Expands the current playlist, broadcasts it, and optionally stores it as a local file.
         */
        if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is set first so isExpanding and the other static checks see it during the
            // build.
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
            Playlist source = getCurrentPlaylist();
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The source id is captured for the error broadcasts sent after the build.
            String playlistId = source.id;
            // An id of 0 makes getStringArray throw Resources.NotFoundException, so all four
            // extras must be supplied.
            int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving; a null one passes this test, and savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            // A CANCEL flagged before the build stops it early.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
                return;
            } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so CANCEL or onDestroy can cancel it during addTracks.
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] descriptions = resources.getStringArray(descriptionsRes);
                        String[] trackTypes = resources.getStringArray(trackTypesRes);
                        // The folder and modes come from the source playlist; the id and title go
                        // through the constructor.
                        expander.folder = source.folder;
                        expander.expandMode = source.expandMode;
                        expander.shuffleMode = source.shuffleMode;
                        expander.repeatMode = source.repeatMode;
                        expander.className = source.className;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                        playlist = null;
                } else
                    playlist = null;
            } else
                playlist = null;

            // A cancellation during the build wins over a built playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // The order is status, then AudioService, then broadcast, then the optional save,
                // which moves the status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        /*
         * Saves the current playlist to a local file.
         */
        if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        // CANCEL intents are still queued by onStartCommand and reach here, where nothing more is
        // done.
        if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

	/**
	 * Runs on the main thread for every start request, so CANCEL takes effect while the worker is
	 * busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// playlist manager serves as a CANCEL receiver
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag lets the worker's checks see the cancellation even when no loader or
				// expander exists yet.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel the loader
				if (expander != null) expander.cancel(); // cancel the expander
				// Stop execution
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}

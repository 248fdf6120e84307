/*
 * Runs playlist jobs as an IntentService: load a playlist file, expand the current playlist with
 * tracks from string-array resources, save it, or cancel. Each job runs on the service's worker
 * thread, one intent at a time, and reports its outcome through local broadcasts. The loaded or
 * expanded playlist is kept in the static currentPlaylist, so expand and save act on whatever a
 * load or setCurrentPlaylist left there. Every status change is written to the field and to shared
 * preferences, so other components can poll it through the static getStatus helpers without
 * binding. Cancel acts in onStartCommand, on the calling thread, by flagging the loader, expander
 * and service, and the jobs check those flags after their long step.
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

public class Audio628611_PlaylistManager extends IntentService {
    public Audio628611_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio628611_PlaylistManager");
    }

    /**
     * These are the four actions that onHandleIntent dispatches on; CANCEL does its work in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.CANCEL";
    /** The key of the extra that specifies the name of the playlist file. */
    public static final String EXTRA_FILENAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
    /** The key of the extra that specifies the resource id of the file list for the playlist
        to be expanded. */
    public static final String EXTRA_FILES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID";
    /** The key of the extra that specifies the resource id of the title list for the playlist
        to be expanded. */
    public static final String EXTRA_TITLES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID";
    /** The key of the extra that specifies the resource id of the track description array of
        the playlist to be expanded. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The key of the extra that specifies the resource id of the track type array of the
        playlist to be expanded. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The key of the extra that specifies whether or not to save a playlist after it has
        been expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The key of the extra that specifies the maximum age in milliseconds that a cached playlist
        file can be before loading it will be refused. If zero or negative, load the playlist
        unconditionally.*/
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The key of the extra that specifies the current status of the playlist manager. */
    public static final String EXTRA_STATUS = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";
    /** The key of the extra that specifies the playlist id. */
    public static final String EXTRA_PLAYLIST_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** The shared preferences key under which the status is stored. */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled = false;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent on the worker thread is still using them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * broadcastError and the not-loaded broadcast read this for EXTRA_STATUS, so setStatus must
     * run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Helper method to create an intent for loading a playlist.
     *
     * @param context
     * The context from which to create the intent.
     * @param filename
     * The name of the playlist file to be loaded.
     *
     * @return
     * The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio628611_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the file whatever its age; if the extra were left out,
        // onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Loads the playlist file, refusing it if it is older than a positive maximum age. */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stored in the field before opening, so a cancel arriving during the read reaches this
        // loader.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if(null != this.playlistLoader) {
            Playlist playlist = null;
            PlaylistStatus status;

            try {
                // Taken before open, so the time spent opening does not count toward the
                // file's age.
                long currentTimestamp = System.currentTimeMillis();

                this.playlistLoader.open(this, filename);

                // When the loader is cancelled or has failed, nothing is loaded and null is
                // returned; only a failure sets a new status, ERROR_LOADING.
                if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: with a max age of 500 ms and a loader timestamp 1,000 ms before
                    // currentTimestamp, age is 1,000 and the playlist is refused as STALE; a
                    // timestamp in the future gives a negative age and is refused too.
                    long age = currentTimestamp - this.playlistLoader.timestamp;

                    // With a max age of 0 or less the first test fails and the age is never
                    // checked.
                    if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    
                    playlist = this.playlistLoader.readPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                                        
                    // AudioService hears about the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // If the loader was cancelled, status is left at LOADING here; onHandleIntent then
                // sees the cancel and sets CANCELLED_LOADING.
                return playlist;
            }
            catch(FileNotFoundException fileNotFoundException) { status = PlaylistStatus.NOT_FOUND; }
            catch(IOException ioException) { status = PlaylistStatus.ERROR_LOADING; ioException.printStackTrace(); }
            
            setStatus(status);
        }

        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that onDestroy, which leaves the loader alone while the status
            // is SAVING, does not cancel the write.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(null != this.playlistLoader) {
                try {
                    this.playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                        
                    return;
                }
                catch(IOException ioException) { ioException.printStackTrace(); }
            }
        }
        
        // Reached after bad arguments or a failed write; status is set first so that the error
        // broadcast carries ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Stores the current status, also in the shared preferences so that other classes can
        read it. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Both copies are updated on every change, so the field used by broadcasts and the stored
        // value read by getStatus agree.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /** Broadcasts a playlist saved notification. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private static final String PREFERENCES_NAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager";
    /** Helper method for saving the playlist status. */
    private void saveStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; the name must match the one getStatus reads.
        SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, 0);
        if(null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if(null != editor) {
                // Stored by enum name so getStatus can rebuild it with valueOf; a value stored
                // under a constant name that no longer exists would make valueOf throw
                // IllegalArgumentException.
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /** Broadcasts an error. */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Whatever status was set last is sent, so each caller sets the failing status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static, so it outlives each service instance and is shared by the expand and save jobs and
     * by callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio628611_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);

        if(null != preferences) {
            if(preferences.contains(STATUS_KEY)) {
                String name = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        
        return result; 
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getPreferencesName() {
        return "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is writing the file and is not cancelled; a pending or running
        // expander is cancelled in every case.
        if(this.status != PlaylistStatus.SAVING) {
            if((null != this.playlistLoader) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if((null != this.playlistExpander) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if(null == intent) {
            return;
        }

        String action = intent.getAction();

        // Load a playlist.
        if(ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so status readers see a load in
            // progress during the read.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default when the extra is absent is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
            if((null == filename) || ("".equals(filename))) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAge);

            // Any of the three cancel flags turns the result into CANCELLED_LOADING, even when a
            // playlist was read; cancelled is only ever set to true, so later intents on the same
            // instance take this branch as well.
            if(this.cancelled || ((null != this.playlistLoader) && this.playlistLoader.isCancelled())
                || ((null != this.playlistExpander) && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Intent broadcastIntent;

            // A null result covers stale, missing, unreadable and cancelled-loader files alike;
            // EXTRA_STATUS tells receivers which one.
            if(null == playlist) {
                broadcastIntent = new Intent();
                
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            broadcastIntent = new Intent();
            
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Set before the broadcast goes out, so receivers can fetch it with
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Expand the current playlist.
        else if(ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come first
            // or the job ends with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if(null == playlist) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id must name a string array resource; 0 is used when an extra is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename other than ""; a null filename passes this
            // test, and savePlaylist then rejects it with ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources;

            if(this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                playlist = null;
                return;
            }
            else if((null != playlist) && (null != (resources = this.getResources()))) {
                // The expander starts from the playlist's id and title, and the copies below carry
                // over its folder and modes so the expanded playlist keeps them.
                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if(null != this.playlistExpander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                    this.playlistExpander.folder = playlist.folder;
                    this.playlistExpander.expandMode = playlist.expandMode;
                    this.playlistExpander.shuffleMode = playlist.shuffleMode;
                    this.playlistExpander.repeatMode = playlist.repeatMode;
                    this.playlistExpander.className = playlist.className;

                    playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                        .build();
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            
            // A cancel can arrive while tracks are being added; the expanded result is then
            // dropped.
            if((null != this.playlistExpander) && this.playlistExpander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(null != playlist) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            Intent broadcastIntent;

            if(null != playlist) {
                broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Replaced before broadcasting, so receivers and a later save see the expanded
                // playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            
            // The save runs after the EXPANDED broadcast, and its SAVING and SAVED statuses
            // overwrite EXPANDED.
            if(save) {
                this.savePlaylist(playlist, filename);
            }
        }
        // Save the given playlist.
        else if(ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself and handles a null currentPlaylist or filename
            // as a save error.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        }
        // Cancelling is handled in onStartCommand.
        else if(ACTION_CANCEL.equals(action)) {
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel takes effect while a
        // load or expand is still running rather than waiting in the queue behind it.
        if((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if(null != this.playlistLoader) {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if(null != this.playlistExpander) {
                this.playlistExpander.cancel();
            }
            // The cancel intent is still handed to the superclass below, so it is queued and
            // reaches the empty CANCEL branch.
            this.stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}

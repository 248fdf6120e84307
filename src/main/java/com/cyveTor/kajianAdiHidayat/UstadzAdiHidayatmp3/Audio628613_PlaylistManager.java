/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, rejects it when
 * older than a given age, and on success makes it the process-wide current playlist. An expand
 * builds a new playlist from four string-array resources using the current playlist's settings,
 * and may save it. A save writes the current playlist. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static query methods can read progress from any
 * component, while a cancel request is handled on the calling thread and flags the running loader
 * or expander.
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

public class Audio628613_PlaylistManager extends IntentService {

	/**
	 * Request actions accepted by onHandleIntent; CANCEL is instead acted on in onStartCommand,
	 * before the request is queued.
	 */
	private static final String ACTION_LOAD = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by requests and broadcasts; the four resource-id extras must name string
	 * arrays for an expand request.
	 */
	private static final String EXTRA_FILENAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Added to every outgoing broadcast; a receiver's IntentFilter must list this category too,
	 * since an intent matches only when all its categories are in the filter.
	 */
	private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	private static final String PREFS_NAME = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager";
	private static final String KEY_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	/* one day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its current name, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader or expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy, running on the main thread, can cancel it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set once a CANCEL arrives and never cleared in this instance, so any later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The currently loaded playlist. If null, then no playlist has been loaded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name given to super becomes the name of the worker thread.
	 */
	public Audio628613_PlaylistManager() {
		super("Audio628613_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a file of
	 * any age is loaded; DEFAULT_MAX_AGE_MILLISECS applies only to intents without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628613_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}


	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
	 * the age check; every other path returns null with the status saying why. Example:
	 * maxAgeMillis 86400000 and a timestamp two days old give an age of 172800000, which exceeds
	 * the limit, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled read returns null and leaves the status as LOADING; a failed one
				// ends in ERROR_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A negative age means the stored timestamp is later than now, which is
					// treated as stale as well.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told here, before onHandleIntent makes the playlist
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in use for a write is left alone while SAVING, so destroying the service does
		// not mark a save as cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())
				) {
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning())
				) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so the flags
		// reach the current request; the cancel intent still goes to super and later reaches
		// onHandleIntent, which matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels anything still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the status another instance or component left behind; since saveStatus commits
	 * synchronously, it reflects the last setStatus that returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		/* the last status persisted by setStatus */
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored string that is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * currentPlaylist is static, so it outlives each service instance; null means no playlist is
	 * current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips writing and reports ERROR_SAVING;
	 * otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
	 * ERROR_SAVING with an error broadcast if write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore makes a later cancel target this writer; onDestroy spares it
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step; each call writes the preferences file.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status name, which tells receivers which failure
	 * occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three read the persisted status rather than the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: a cancel from onStartCommand, a cancelled
					// loader, or an expander left cancelled by an earlier request all end as
					// CANCELLED_LOADING.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees it.
						Audio628613_PlaylistManager.setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a current playlist from an earlier load or expand; its id is
				// kept so failure broadcasts can name it.
				Playlist parent = Audio628613_PlaylistManager.getCurrentPlaylist();
				if (parent == null) {
					/* can't expand null, then abort */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String parentPlaylistId = parent.id;

					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException; callers must supply
					// all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename passes this test, so a save may still run; savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false)) {
						saveAfter = true;
					}

					Playlist expanded = null;
					// A cancel that arrived before expansion starts returns at once, skipping the
					// outcome checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						expanded = null;
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
								new Playlist.PlaylistExpander(parent.id, parent.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Folder, modes and class name are copied from the parent; its id
								// and title went to the constructor.
								playlistExpander.folder = parent.folder;
								playlistExpander.expandMode = parent.expandMode;
								playlistExpander.shuffleMode = parent.shuffleMode;
								playlistExpander.repeatMode = parent.repeatMode;
								playlistExpander.className = parent.className;
								expanded = 
										playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel landing while addTracks or build runs
					// reports CANCELLED_EXPANDING even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						/* playlist expansion is cancelled */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else if (expanded != null) {
						/*
						 * expanded: notify the audio service and make the expanded playlist current
						 */
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist before it replaces the
						// parent as current.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(CATEGORY_DEFAULT);
							// The expanded broadcast carries only the new playlist id, with no
							// filename.
							Audio628613_PlaylistManager.setCurrentPlaylist(expanded);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saves the expanded playlist, which is now also currentPlaylist.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						/* can't expand */
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				}
			}
		}
	}

}

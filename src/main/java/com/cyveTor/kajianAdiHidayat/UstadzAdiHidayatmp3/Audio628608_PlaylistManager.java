/*
 * Runs playlist work on the IntentService worker thread, one request at a time. It loads a saved
 * playlist from a file with an age limit, expands the current playlist with tracks from
 * string-array resources, and writes a playlist back to a file. Results go out as local
 * broadcasts, and the static currentPlaylist holds the playlist that LOAD and EXPAND replace and
 * SAVE writes. Each status change is stored in a private SharedPreferences file, so the static
 * isLoading, isExpanding and isSaving checks work without a service instance. CANCEL is handled in
 * onStartCommand on the main thread by setting volatile flags that the worker checks after each
 * load or expand.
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

public class Audio628608_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PREFIX = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions reuse the request prefix but add "broadcast.", so they never equal a
	 * request action such as ACTION_LOAD.
	 */
	public static final String INTENT_ACTION_PREFIX = ACTION_PREFIX;
	public static final String INTENT_ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String INTENT_ACTION_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

	private final static String STATUS_PREFERENCES_FILE = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager";
	private final static String STATUS_PREFERENCE = "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; callers share it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy change them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio628608_PlaylistManager() {
		super("Audio628608_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the last status written by setStatus, and returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			if (statusPreferences.contains(STATUS_PREFERENCE)) {
				result = PlaylistStatus.valueOf(statusPreferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio628608_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both checks report
		// busy while an expand runs.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't cancel the loader while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader field holds the writer created in savePlaylist, so it is
			// left alone.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is acted on here, before queuing, because onHandleIntent handles intents one
			// at a time and would reach it only after the running request has finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are read, so isLoading is true for the whole
				// request, including early failures.
				setStatus(PlaylistStatus.LOADING);

				// get the filename to load from
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// get the max age (in milliseconds) to reload
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// ensure we have a filename
				if (filename == null || "".equals(filename)) {
					// setStatus must come before broadcastError, because the broadcast copies the
					// current status into EXTRA_STATUS.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load playlist
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked only after loading returns. It replaces whatever status
				// loadPlaylist stored, such as FRESH, with CANCELLED_LOADING, even though
				// AudioService may already have received the playlist.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist == null) {
					// fire intent to indicate failure
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist stored, such as STALE, NOT_FOUND or
					// ERROR_LOADING, which tells receivers why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// fire intent to indicate successful load
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// set the current playlist
						currentPlaylist = loadedPlaylist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((ACTION_EXPAND.equals(action))) {
				setStatus(PlaylistStatus.EXPANDING);

				// get the current playlist
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (current != null) {
					playlistId = current.id;

					// All four resource ids must be supplied, because each defaults to 0, which
					// names no resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// no filename and save after expanding will result in an error message
					if (!"".equals(filename)) {
						// The flag stays false when the filename is empty. A null filename still
						// reads the flag, and savePlaylist then reports ERROR_SAVING.
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {

						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the current id and title and, below, its
								// folder and modes, so the expanded playlist keeps the same
								// identity and settings.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									// get data from resources
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// populate the expander
									expander.folder = current.folder;
									expander.expandMode = current.expandMode;
									expander.shuffleMode = current.shuffleMode;
									expander.repeatMode = current.repeatMode;
									expander.className = current.className;

									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}

				// A CANCEL or onDestroy can cancel the expander during addTracks or build; the
				// result is then dropped and no EXPANDED broadcast is sent.
				if (current != null && this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					// EXPANDED is set before AudioService is notified. An optional save then moves
					// the status on to SAVING, and finally to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// notify the audio service
					AudioService.onPlaylistExpanded(expanded);

					// fire intent to indicate successful expansion
					if (expanded != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// set the current playlist
						currentPlaylist = expanded;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// save the expanded playlist
					if (saveAfterExpanding) {
						// The filename is read from the intent again because the earlier local
						// variable is scoped to the block above.
						savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					// fire intent to indicate failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// get the current playlist
				Playlist current = currentPlaylist;
				// SAVE writes whatever currentPlaylist holds; if nothing has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				String file = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(current, file);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing since this is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a file given its filename. If the playlist is older than maxAgeMillisecs, then it will not be loaded.
	 * 
	 * @param filename the file to load the playlist from
	 * @param maxAgeMillisecs the max age, in milliseconds, to load from
	 * @return the loaded playlist as a Playlist object or null if it could not be loaded or if it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of the
				// request, not after the file I/O.
				long now = System.currentTimeMillis();
				// load saved playlist from file
				loader.open(this, filename);
				// If open ends cancelled without failing, result stays null and the status stays
				// LOADING; onHandleIntent then reports the cancel.
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading playlist has been cancelled or has failed
					result = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// The file loads when maxAgeMillisecs <= 0, or when 0 <= age <=
					// maxAgeMillisecs. With the one-day default, a file saved 25 hours ago (age
					// 90000000) is stale, and a timestamp in the future gives a negative age and
					// is stale too.
					if ((maxAgeMillisecs <= 0) || !(age < 0 || age > maxAgeMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					} else {
						// playlist is stale, so we're not including it in the load command
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fne) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass. NOT_FOUND lets receivers tell a missing file from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * This method saves a given playlist to the specified filename.
	 * 
	 * @param playlistToSave the playlist to save
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// ensure the playlist to save is not null and that we have a filename to save to
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again because, when the save follows an expand, the status is EXPANDED at this
		// point.
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the write, which is why onDestroy skips cancelling it
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every change is written through to preferences, so the static getStatus and the is* checks
	 * see it from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS_PREFERENCE, status);
	}

	private void saveStatusPreference(String preference, PlaylistStatus value) {
		SharedPreferences statusPreferences = getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null) {
				editor.putString(preference, value.name());
				// commit writes synchronously, unlike apply, so the stored status is already
				// current when setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		// fire intent to indicate successful save
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is taken from the field at send time. Filename and playlist id are added only
	 * when non-null, so receivers must allow these extras to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// fire intent to indicate error
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(INTENT_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

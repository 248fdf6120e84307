/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader and checks its age, EXPAND builds a larger playlist from string-array resources
 * with PlaylistExpander, and SAVE writes the static current playlist. Status is only changed
 * through setStatus, which keeps it in a field and mirrors it into shared preferences, where the
 * static readStatus helpers read it back. CANCEL takes effect in onStartCommand by raising the
 * cancelled flag and cancelling the active loader or expander.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.PlaylistExpander;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.PlaylistLoader;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628604_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Shared by all instances; the broadcast helpers and setCurrentPlaylist replace it, and EXPAND
	 * and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets this flag, so after one CANCEL every later LOAD or EXPAND handled by
	 * this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Actions and broadcasts use this prefix; the extra keys below use a different prefix without
	 * the Audio628604 segment.
	 */
	public static String getActionPrefix() {
		return "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key is stored. The stored string always comes from name() in
	 * storeStatus, so valueOf can map it back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager", Context.MODE_PRIVATE);
		boolean hasStatus = false;
		if (preferences != null) {
			hasStatus = preferences.contains("STATUS");
		}
		if (hasStatus) {
			String playlistStatusString = preferences.getString("STATUS", status.name());
			PlaylistStatus storedStatus = PlaylistStatus.valueOf(playlistStatusString);
			status = storedStatus;
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = readStatus(wrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus storedStatus = readStatus(wrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only rejects when
	 * maxAge is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String loadAction = getActionPrefix() + "action.LOAD";
		Intent intent = new Intent(loadAction, null, context, Audio628604_PlaylistManager.class);
		String keyFilename = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
		intent.putExtra(keyFilename, filename);
		String keyMaxAge = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
		intent.putExtra(keyMaxAge, 0L);
		return intent;
	}
	
	public Audio628604_PlaylistManager() {
		super(Audio628604_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Used when a LOAD intent carries no max-age extra: 86400000 ms is 24 hours.
		long playlistMaxAge = 86400000L;
		if (intent != null) {
			String action = intent.getAction();
			String actionLoad = getActionPrefix() + "action.LOAD";
			if (actionLoad.equals(action)) {
				// Set before the extras are read so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
				String playlistFilename = intent.getStringExtra(extraKey);
				extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
				playlistMaxAge = intent.getLongExtra(extraKey, playlistMaxAge);
				// A null or empty filename skips loading and reports ERROR_LOADING; an empty name
				// is still put in the error broadcast, a null one is left out.
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, playlistMaxAge);
					// Checked in order: the service-wide flag, then the loader's own state (the
					// final else), then the expander left in the field by an earlier EXPAND; any
					// of them turns the result into CANCELLED_LOADING even if a playlist was read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if ((loader == null) || (!loader.isCancelled())) {
						String broadcastPlaylistNotLoaded;
						if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playlistFilename, null);
						} else if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
						} else {
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(broadcastPlaylistNotLoaded);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							String keyStatus = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";

							// Carries the status loadPlaylist set, so receivers can tell a stale
							// file from a missing or unreadable one.
							String statusName = status.name();
							notLoadedIntent.putExtra(keyStatus, statusName);
							String keyFilename = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
							notLoadedIntent.putExtra(keyFilename, playlistFilename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistOriginal = getCurrentPlaylist();
				// EXPAND depends on a playlist already loaded, expanded or set through
				// setCurrentPlaylist.
				if (playlistOriginal == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID";
				// A missing resource-id extra yields 0, which is not a valid resource id, so all
				// four ids must be supplied for getStringArray to succeed.
				int filesResId = intent.getIntExtra(extraKey, 0);
				extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID";
				int titlesResId = intent.getIntExtra(extraKey, 0);
				extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
				int descriptionsResId = intent.getIntExtra(extraKey, 0);
				extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
				int trackTypesResId = intent.getIntExtra(extraKey, 0);
				extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
				String playlistFilename = intent.getStringExtra(extraKey);
				boolean savePlaylistAfterExpanding = false;
				// A null filename passes this test; savePlaylist later rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(playlistFilename)) {
					extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
					savePlaylistAfterExpanding = intent.getBooleanExtra(extraKey, false);
				}
				Playlist playlistExpanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistOriginal.id);
					return;
				} else if (playlistOriginal != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before the arrays are read, so a CANCEL arriving
						// during addTracks or build can reach it.
						expander = new PlaylistExpander(playlistOriginal.id, playlistOriginal.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the original's folder, modes and class name so the expanded
							// playlist keeps the same settings.
							expander.folder = playlistOriginal.folder;
							expander.expandMode = playlistOriginal.expandMode;
							expander.shuffleMode = playlistOriginal.shuffleMode;
							expander.repeatMode = playlistOriginal.repeatMode;
							expander.className = playlistOriginal.className;
							playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel during expansion wins over a built playlist.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistOriginal.id);
				} else if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The broadcast that follows
					// replaces currentPlaylist with it.
					AudioService.onPlaylistExpanded(playlistExpanded);
					broadcastPlaylistExpanded(playlistExpanded);
					// Saving follows the broadcast, so the status runs EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding) {
						savePlaylist(playlistExpanded, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistOriginal.id);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String extraKey = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
				String filename = intent.getStringExtra(extraKey);
				savePlaylist(playlist, filename);
			} else {
				String actionCancel;
				actionCancel = getActionPrefix() + "action.CANCEL";
				// By the time CANCEL reaches the queue, onStartCommand has already acted on it, so
				// nothing is left to do.
				actionCancel.equals(action);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			String actionCancel = getActionPrefix() + "action.CANCEL";
			// Handled here, on the main thread, because onHandleIntent runs queued requests one at
			// a time and would only see CANCEL after the current one ends. The intent is still
			// passed to super below.
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
			loader.state = State.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null for every outcome except FRESH; the status set here tells onHandleIntent which
	 * one happened. Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
	 * maxAge, so the result is STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		PlaylistLoader playlistLoader = this.loader;
		if (playlistLoader != null) {
			try {
				// Taken before open, so the age does not include the time spent opening the file.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled open that has not failed returns null with the status still LOADING;
				// onHandleIntent then reports the cancel.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// a positive maxAge rejects playlists older than it or dated in the future
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the loaded broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Any rejected argument or write failure falls through to ERROR_SAVING; only a completed write
	 * reports SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			PlaylistLoader playlistWriter = new PlaylistLoader(playlist);
			// Replaces any loader kept from a LOAD, so onDestroy now sees the writer.
			this.loader = playlistWriter;
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		String loadedAction = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		Intent intent = new Intent();
		intent.setAction(loadedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist get the playlist named in
		// the broadcast.
		currentPlaylist = playlist;
		String keyFilename = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
		intent.putExtra(keyFilename, filename);
		String keyPlaylistId = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";
		intent.putExtra(keyPlaylistId, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		String expandedAction = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		Intent intent = new Intent();
		intent.setAction(expandedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		String keyPlaylistId = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";
		String playlistId = playlist.id;
		intent.putExtra(keyPlaylistId, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		String playlistSavedAction = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		Intent intent = new Intent();
		intent.setAction(playlistSavedAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		String keyFilename = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
		intent.putExtra(keyFilename, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status extra is always present; filename and playlist id are added only when non-null,
	 * so LOAD errors carry the filename and EXPAND errors the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		String errorAction = getActionPrefix() + "broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(errorAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		String keyStatus = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS";
		String statusName = status.name();
		intent.putExtra(keyStatus, statusName);
		if (filename != null) {
			String keyFilename = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME";
			intent.putExtra(keyFilename, filename);
		}
		if (playlistId != null) {
			String keyPlaylistId = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.PLAYLIST_ID";
			intent.putExtra(keyPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void storeStatus(String key, PlaylistStatus playlistStatus) {
		String prefsName = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager";
		SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				String statusName = playlistStatus.name();
				editor.putString(key, statusName);
				// commit writes synchronously, so the status is stored before the next broadcast
				// goes out.
				editor.commit();
			}
		}
	}
}

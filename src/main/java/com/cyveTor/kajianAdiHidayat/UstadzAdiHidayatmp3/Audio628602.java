/*
 * An Android screen that lists the tracks of one audio playlist and drives playback through a
 * bound AudioService, with an optional AudioCacheService for offline copies. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio628602_PlaylistManager service. That service answers with local broadcasts, and
 * PlaylistManagerReceiver then swaps in the result and passes it on through syncServicePlaylist.
 * onStart binds the audio service and registers three receivers, and onStop undoes both and saves
 * an expandable playlist. Shuffle and repeat modes live in SharedPreferences and are copied into
 * both the activity's playlist and the service's playlist. Context menu entries lead into
 * playback, caching, sharing, a permission chain for setting sounds, and a track info dialog
 * filled by background tasks.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also receives the adapter's
 * row clicks and context menu requests, so the three interfaces meet in onClick, onItemClick and
 * onCreateContextMenu.
 */
@SuppressWarnings("unused")
public class Audio628602 extends AndromoActivity 
	implements View.OnClickListener, 
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnContextMenuCreateListener {
	
	private static boolean s_useCache = true;
	
	/**
	 * -1 is replaced in onCreate by AppLabel.getNameResId and then used to name the app in share texts.
	 */
	int appNameResId = -1;

	/**
	 * Created in onCreate. The layout manager is kept in a field because saveScrollPosition and
	 * restoreScrollPosition read and set the first visible row through it.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	
	/**
	 * The activity's own list. It is null until it is built from resources or a manager broadcast
	 * delivers one. It may be replaced by the service's instance in onServiceConnected when
	 * isSameAs matches, so both sides then share one object.
	 */
	private Playlist playlist;
	private CacheHandle cacheHandle;
	/**
	 * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
	 * start AudioCacheService with an explicit intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The last swatch colour from onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Default tints, replaced by applyToolbarColors. The primary colour marks active controls and
	 * modes that are on; the secondary colour marks shuffle or repeat when off.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Set as soon as bindService is called and cleared in onStop. It stops onStart from binding
	 * twice while the connection is still pending, and it lets onStop unbind a binding that has
	 * not yet connected.
	 */
	private boolean bindRequested = false;

	/**
	 * One Toast is reused for every mode change, so quick repeated taps replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * These constants are used as the group id of context menu items, while the item id carries
	 * the track index. onContextItemSelected switches on the group.
	 */
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_SHARE_MEDIA_ITEM = 4;
	private static final int MENU_GET_TRACK_INFO = 6;
	private static final int MENU_PLAY_FROM_CACHE = 11;
	private static final int MENU_DOWNLOAD_FOR_OFFLINE_PLAYBACK = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_HIGH_BITRATE_STREAM = 14;
	private static final int MENU_LOW_BITRATE_STREAM = 15;
	private static final int MENU_CANCEL_PLAYBACK = 16;
	private static final int MENU_STOP_PLAYING = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_REMOVE_FROM_CACHE = 19;

	/**
	 * These values are stored in pendingPermissionType and passed as the requestCode to
	 * requestPermissions. onRequestPermissionsResult maps them back to a ringtone type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

	/**
	 * Types handed to SetRingtoneService and getSoundTypeName. Request code 3 maps to type 4, so
	 * the two sets of constants must not be mixed up.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	/**
	 * Preferences come first. loadRepeatMode returns null only when getPrefs returns null, so the
	 * playlist, then the service, then OFF are used only in that case. With preferences present
	 * but no stored key, the result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatMode();
		if (repeat == null) {
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same order as getRepeatMode: the stored value, then the playlist, then the service, and
	 * SEQUENTIAL as the last resort.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadShuffleMode();
		if (shuffle == null) {
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * The stored string is turned back into an enum with valueOf. setRepeatMode writes
	 * repeat.name(), so the value round-trips; a string that is not a constant name would make
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return repeat;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffle = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return shuffle;
	}
	
	/**
	 * For example, "Audio".toLowerCase() gives "audio", so the event name is "audio_event".
	 */
	private static final String EVENT_NAME =
			"Audio".toLowerCase() + "_event";
	
	private static String getEventName() {
		return EVENT_NAME;
	}
	
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cancelled and cleared in onStop, so a running reconciliation does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These two fields carry the chosen sound type and track across the asynchronous rationale
	 * dialog, the system settings screen and the permission result. -1 means nothing is pending,
	 * and each exit path sets both back to -1.
	 */
	private int pendingPermissionType = -1;

	private int pendingTrackIndex = -1;

	/**
	 * The request code for the write-settings screen. onActivityResult matches it, and its value
	 * is kept apart from codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * The contents of the track info dialog. showTrackInfo fills them and onCreate restores them
	 * from saved state. onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It is set from the context menu and cleared when the
	 * fetch ends, fails or is cancelled. It is saved as a Parcelable so it survives recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel. While set, onCreate loads
	 * the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Declared volatile, so a value written on one thread is seen by others without locking. It is
	 * saved and restored under LAST_BAD7_HTML.
	 */
	volatile String lastFailedUrl;
	/**
	 * The fetch now running. It is cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	InfoTask trackInfoTask;
	
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the refresh menu item is kept. It is true for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean refreshNeeded;

	private AudioService audioService;
	
	private boolean serviceBound = false;

	/**
	 * Whether the resource arrays describe a playlist that must be expanded by the manager
	 * service. It drives saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * All of these flags are true here. Each one gates both adding a context or options menu entry
	 * and handling it.
	 */
	private boolean showRingtoneOption = true;
	
	private boolean showNotificationOption = true;
	
	private boolean showAlarmOption = true;
	
	private boolean showShareOption = true;
	
	private boolean showOptionsShare = true;

	/**
	 * Flipped on each tick of blinkTask to alternate the visibility of the elapsed time.
	 */
	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on the thread that
	 * created the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept only when refreshNeeded held during onCreateOptionsMenu. While it is null,
	 * startRefreshAnimation can only record the request.
	 */
	private MenuItem refreshMenuItem;

	private int displayRotation = -1;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * When true, the first of onServiceConnected or refreshTrackList that sees both a playlist and
	 * a service plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * The last title text shown, even when the view is missing. It is saved across recreation and
	 * compared with the no_track placeholder to decide whether to overwrite it.
	 */
	private String statusText;

	/**
	 * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed the first time a playlist and a service are both available.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Callbacks run on the main thread. On connect, the UI is brought up to date, then the
	 * playlist is handed over or adopted, then any pending autoplay starts, and the mode icons are
	 * refreshed last.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			
			// The service is reached through the reference inside the binder, so audioService can
			// still be null after this line; the checks below allow for that.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist handover so the seek bar, times and title show the
			// service's current state straight away.
			updatePlaybackUi();
			
			// A service that is paused on this playlist restarts the blinking elapsed time, as the
			// Paused broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == 
						AudioService.PlaybackState.Paused) {
					if (blinkTask != null)
						blinkTask.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist. Its
				// start position is reset to 0 and auto resume is switched off.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already holds a matching playlist, the activity adopts the
					// service's instance and points the adapter at it, so both sides share one
					// current index. When the playlists differ, neither side changes.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// An explicit track takes precedence over the generic pending flag, and both are
				// consumed so a later reconnect does not play again. For example, a launch with
				// AutoPlayTrack 3 plays index 3 and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending){
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Icons are refreshed after any adoption, because without preferences the modes are
			// read from whichever playlist is now current.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			
		}
		
		// Only the bound flag is cleared. bindRequested stays true, so onStart does not bind again
		// and onStop still calls unbindService.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// The file name is set with setCurrentFile before mergeAndDelete is called with this
		// activity's own cache file name, so the merge runs against the file that was just chosen.
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio628602_cache.dat");
		}
		
		// The cache handle belongs to the cache service and is dropped with it.
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each tick applies the current timeVisible and then flips it. Starting from false, the time
	 * goes INVISIBLE, and the next tick makes it VISIBLE. stopBlinking stops the timer and forces
	 * the text visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeVisible) ? View.VISIBLE
						: View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Updates the seek bar and elapsed time, then posts itself again after 1000 ms only while the
	 * service reports playing. Once playback pauses or stops, the chain ends until
	 * updatePlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the elapsed text then shows
					// 0:00 instead of a formatted time.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));						
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000l);
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one item: the title with album, artist and year in brackets,
	 * joined by ", " and skipping empty parts, then a space and the uri when the item has a public
	 * uri. Without a title, the uri alone is used. The result always goes through
	 * R.string.listening_to.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// For example, title "T", album "B", artist "A" and no year give "T (B, A)". With
				// only a year "Y", the text is "T (Y)".
				text = item.title;
				if (haveAlbum || haveArtist || haveYear) {
					text += " (";
					if (haveAlbum) {
						text += album;
						text += (haveArtist) ? ", " + artist : "";
						text += (haveYear) ? ", " + year : "";
					} else {
						if (haveArtist) {
							text += artist;
							text += (haveYear) ? ", " + year : "";
						} else {
							if (haveYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.hasPublicUri()) {
					text = (text.length() > 0) ? text + " " : text;
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * The pending fields are stored first because the dialog listener and
	 * onRequestPermissionsResult run later and read them. When storage access is already granted,
	 * the sound is set at once and the pending state is cleared; otherwise a rationale dialog or
	 * the system request follows, with soundType as the request code.
	 */
	private void requestRingtonePermission(int soundType, int position) {
		this.pendingPermissionType = soundType;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			
			// The rationale dialog appears only when the platform says an explanation should be
			// shown, typically after an earlier refusal. Its OK button makes the same request as
			// the direct branch below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				    public final void onClick(DialogInterface dialog, int which) {
				    	switch (which) {
				    	case DialogInterface.BUTTON_POSITIVE:
							// The field is used rather than the parameter because this listener
							// runs after the method has returned. It still holds soundType unless
							// another request has replaced it.
							ActivityCompat.requestPermissions(Audio628602.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							
							break;

						case DialogInterface.BUTTON_NEGATIVE:
				    		pendingPermissionType = -1;
				    		pendingTrackIndex = -1;
							break;

						// The neutral button falls through into default and clears the pending
						// state, as the negative button does.
						case DialogInterface.BUTTON_NEUTRAL:
                    	
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
				    	}
				    }
				};
				
				OnCancelListener cancelListener = new OnCancelListener() {
					
		    		public final void onCancel(DialogInterface dlgInterface) {
		    			pendingPermissionType = -1;
			    		pendingTrackIndex = -1;
		    		}
		    	};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
        } else {
        	// Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4. An unknown code sets
        	// nothing but still clears the pending state.
        	switch (soundType) {
			case REQUEST_RINGTONE_PERMISSION:
				setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;

			case REQUEST_ALARM_SOUND_PERMISSION:
				setAsRingtone(position, RINGTONE_TYPE_ALARM_SOUND);
				break;

			default:
				break;
			}
        	pendingPermissionType = -1;
    		pendingTrackIndex = -1;

		}
	}

	/**
	 * One listener serves both buttons and switches on which. Dismissing the dialog with back or a
	 * tap outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
			listener)
		.setNegativeButton(android.R.string.cancel,
			listener)
		.setOnCancelListener(cancelListener).create()
			.show();
	}
	
	/**
	 * Before API 23 there is no runtime check for writing system settings, so the result is true.
	 * From API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean write = true;
		if (Build.VERSION.SDK_INT >= 23)
			write = Settings.System.canWrite(this);
		return write;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE makes this false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean phone = (tm == null || 
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phone;
	}
	
	/**
	 * A null uri is never new. Otherwise the uri is new when it differs from the one remembered
	 * in lastFailedUrl.
	 */
	@SuppressWarnings("null")
	private boolean differsFromLastFailedUrl(String uri) {
		return uri != null && !uri.equals(lastFailedUrl);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index put there by onCreateContextMenu. An id of -1 is not
		// a track entry and goes to the superclass.
		int pos = item.getItemId();
		if (pos == -1)
			return super.onContextItemSelected(item);

		// The group id chosen in onCreateContextMenu selects the action, while pos is the track
		// index that row was built for.
		switch (item.getGroupId()) {
		case MENU_HIGH_BITRATE_STREAM:
		case MENU_LOW_BITRATE_STREAM:
			playTrack(pos);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
			
		// Pause and stop act only when the chosen row is the service's current track in this same
		// playlist. Any other row does nothing, yet the item still counts as handled.
		case MENU_CANCEL_PLAYBACK:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
			
		case MENU_STOP_PLAYING:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(pos)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			break;
			
		// For the playing track, the service seeks to 0 and the stored byte count is reset. For
		// any other track, only the cache entry is reset, and only while the cache service is
		// bound. Rows are redrawn only when something changed.
		case MENU_RESET_POSITION:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(pos)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemBytes(playlist.getUri(pos), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemBytes(playlist.getUri(pos), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		// Only cacheable items that are not live streams are downloaded. An unbound cache service
		// is started with a DOWNLOAD intent with AUTOPLAY false; a bound one has the uri queued
		// directly.
		case MENU_DOWNLOAD_FOR_OFFLINE_PLAYBACK:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(pos);
				if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent(
								"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", playItem.uri);
						cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else
						audioCacheService.enqueueDownload(playItem.uri);
				}
			}
			break;
			
		case MENU_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem playItem = playlist.getItem(pos);
				if (playItem != null)
					audioCacheService.cancelDownload(playItem.uri);
			}
			break;
			
		// The PLAY request is wrapped in a PendingIntent and given to the cache service, which
		// holds it until the download is ready. The request carries the index, playlist id,
		// manager prefs name, title and a nested PendingIntent that reloads the saved playlist
		// json.
		case MENU_PLAY_FROM_CACHE:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(pos);
				if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
					// Each of the two PendingIntents gets its own code from RequestCodes.next(),
					// so the system does not hand back an existing PendingIntent registered under
					// the same code.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = playItem.title;
					Intent playIntent = new Intent(
							"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID",
								currentPlaylist.id);
					playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX",
							Audio628602_PlaylistManager.getPrefsName());
					if (trackTitle != null && !trackTitle.isEmpty())
						playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", trackTitle);
					Intent loadIntent = Audio628602_PlaylistManager.createLoadIntent(this, "Audio628602_playlist.json");
					playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					// If no PendingIntent can be created, nothing is downloaded and a toast
					// reports that the audio service could not start.
					PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPending != null) {
						if (audioCacheService != null) {
							audioCacheService.download(playItem.uri, false, true, playPending);
						} else {
							Intent cacheIntent = new Intent(
									"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", playItem.uri);
							cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT", playPending);
							startService(cacheIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// Same pattern as downloading: a DELETE intent when the cache service is unbound,
		// otherwise a direct deleteCachedFile call. This entry does not check cacheability.
		case MENU_REMOVE_FROM_CACHE:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(pos);
				if (playItem != null) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent(
								"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", playItem.uri);
						startService(cacheIntent);
					} else
						audioCacheService.deleteCachedFile(playItem.uri);
				}
			}
			break;
			
		// Sharing needs the playlist and a row item. Each failure shows its own toast and starts
		// no chooser.
		case MENU_SHARE_MEDIA_ITEM:
			if (showShareOption) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(pos);
					if (shareItem != null) {
						String text = describeItem(shareItem);
						// An empty description falls back to the app's name from appNameResId.
						if (text.length() == 0) {
							String appName = AppLabel.getName(this, appNameResId);
							text = getString(R.string.listening_to, appName);
						}
						sendIntent = new Intent(
								Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						int errorMessageID = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorMessageID,
								Toast.LENGTH_LONG).show();
					}
				} else {
					int errorMessageID = R.string.error_no_playlist;
					Toast.makeText(this, errorMessageID,
							Toast.LENGTH_LONG).show();
				}
				
				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
			
		// Each sound entry first needs permission to write system settings. If that is missing,
		// the settings screen opens and onActivityResult continues the chain; otherwise the
		// storage permission step follows straight away.
		case MENU_SET_AS_ALARM_SOUND:
			if (showAlarmOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, pos);
				} else
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, pos);
			}
			break;
			
		case MENU_SET_AS_NOTIFICATION_SOUND:
			if (showNotificationOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, pos);
				} else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, pos);
			}
			break;
			
		case MENU_SET_AS_RINGTONE:
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, pos);
				} else
					requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, pos);
			}
			break;
				
		// Only the item is recorded here. The fetch itself starts in onPrepareDialog when
		// showDialog prepares the progress dialog.
		case MENU_GET_TRACK_INFO:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(pos);
				if (playItem != null) {
					pendingTrackInfoItem = playItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
			
		// Group ids not listed here, including the two cache entries that are never added by
		// onCreateContextMenu, reach the superclass.
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Opens the system screen where the user grants this package permission to write settings,
	 * started for a result with code 50. The pending fields are set first because onActivityResult
	 * reads them when the user returns.
	 */
	private void requestWriteSettingsPermission(int permissionType, int position) {
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
		    public final void onClick(DialogInterface dialog, int which) {
		    	Intent intent = null;
		    	switch (which) {
		    	case DialogInterface.BUTTON_POSITIVE:
		    		intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    		// The data uri has the form package:<application id>, which the settings
		    		// screen uses to show this app's switch.
		    		intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
		    		startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
		    		
			    	break;

				case DialogInterface.BUTTON_NEGATIVE:
		    		pendingPermissionType = -1;
		    		pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_NEUTRAL:
		    	
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
		    	}
		    }
		};
		
		OnCancelListener cancelListener = new OnCancelListener() {
			
    		public final void onCancel(DialogInterface dlgInterface) {
    			pendingPermissionType = -1;
	    		pendingTrackIndex = -1;
    		}
    	};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * The share entry is forced into the toolbar, or removed when sharing is off. The refresh
	 * entry is kept only for playlists that need refreshing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = null;
		if (showOptionsShare) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// A refresh animation requested before the menu existed is started here, now that
		// refreshMenuItem is known.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Every entry stores the track index as its item id and the action as its group. The track
	 * info entry is added only when the row has an item, and the ringtone entry only on a device
	 * with telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu,
			int trackIndex) {
		
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				String mediaItemName = null;
				if (item != null) {
					mediaItemName = item.title;
					menu.setHeaderTitle(mediaItemName);
					menu.add(MENU_GET_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption) {
					if (hasPhoneService())
						menu.add(MENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption)
					menu.add(MENU_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				if (showAlarmOption)
					menu.add(MENU_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				if (showShareOption)
					menu.add(MENU_SHARE_MEDIA_ITEM, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Managed dialogs are built here once per id and then reused by showDialog until removeDialog
	 * drops them. Both ways of closing the track info dialog clear showingTrackInfo.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
			.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					
					showingTrackInfo = false;
				}
			}).create();
			
			break;

		// An indeterminate progress dialog is shown while track info loads. It does not build the
		// fetch; onPrepareDialog starts it each time the dialog is shown.
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task, forgets the item and removes the dialog, so the next
			// request builds a fresh dialog and starts a new fetch.
			progressDialog.setOnCancelListener(
					new OnCancelListener() {
				
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is about to be shown. For the info dialog, it copies the
	 * trackInfo fields into the view; for the progress dialog, it starts the fetch for
	 * pendingTrackInfoItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// With no info to show, or no inflated view, the dialog is left exactly as
			// onCreateDialog built it.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// An empty title is replaced by the track_has_no_title string, so the title row is
			// never blank.
			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				String title = (trackInfoTitle == null || trackInfoTitle
						.length() <= 0) ? getString(R.string.track_has_no_title)
						: trackInfoTitle;
				text.setText(title);
			}

			// Each optional section has a heading, a divider line and a text view that are shown
			// or hidden together. The same pattern repeats for album, year, listener stats and
			// description.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);

			text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);

			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);

			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// This section shows the listener statistics text built in showTrackInfo. It is empty
			// for files and for empty stats, so it is hidden then.
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);

			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			// If the description text view is missing, the method returns before the scroll
			// restore. Otherwise the saved offset is applied in a posted runnable so the scroll
			// happens after the text has been laid out.
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);

			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
				} else
					return;
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView == null)
					return;
				scrollView.post(new Runnable() {
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
			break;
			
		case GETTING_TRACK_INFO_DIALOG:
			AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null) {
				// A live stream gets an HTML fetch with StreamInfoCallback. Other items are read
				// for their own metadata through FileInfoCallback, either from the app's assets or
				// from their uri.
				if (pendingItem.type.isLiveStream()) {
					// A live stream whose uri equals lastFailedUrl is not fetched again; the
					// dialog opens with empty listener stats.
					if (differsFromLastFailedUrl(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						
						StreamInfoCallback infoCallback = new StreamInfoCallback(this, pendingItem);
						
						HtmlFetchTask task =
								new HtmlFetchTask(infoCallback);
						trackInfoTask = task;
						task.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, ListenerStats.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					FileInfoCallback infoCallback = new FileInfoCallback(this, pendingItem);
					
					// Asset tracks are opened as a file descriptor. An IOException from openFd is
					// caught, and the item's info is shown without any loaded data.
					if (pendingItem.isAsset()) {
						AssetLoadTask task =
								new AssetLoadTask(infoCallback);
						trackInfoTask = task;
						try {
							String uri = pendingItem.uri;
							// A non-empty playlist folder is prefixed. For example, folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							if (playlist.folder != null &&
									!"".equals(playlist.folder)) {
								uri = playlist.folder + "/" + uri;
							}
							AssetFileDescriptor afd =
									getAssets().openFd(uri);
							// A failed openFd clears the pending state and shows the item's own info from
							// the handler rather than from inside dialog preparation.
							task.execute(afd);

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								showTrackInfo(pendingItem, ListenerStats.empty());
						}
					} else {
						UrlLoadTask task = new UrlLoadTask(infoCallback);
						trackInfoTask = task;
						task.execute(pendingItem.uri);
					}
				}
			} else {
				// With no pending item, for example after the fetch was cancelled, an error
				// runnable is posted instead of starting a task.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
			
		default:
			break;
		}
		
	}

	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio628602_activity_title);
    }

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the parent screen can be reached, passing the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    /**
     * The result code is not used. Whether writing settings is now allowed is checked again
     * directly, and the saved pending type and track carry the chain on to the storage permission
     * step.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			// The chain resumes only if both pending values survived. If the permission is still
			// missing, they are cleared and nothing further happens.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play and the two transport buttons send actions to the service. Prev and next go to the
	 * service only when it holds this playlist; otherwise they just move this playlist's cursor
	 * and redraw the rows, without starting playback.
	 */
	public void onClick(View source) {
		if (source != null) {
			int sourceId = source.getId();
			if (sourceId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(),
							null, this,
							audioService.getClass());
					
					// With no playlist, index 0 is sent. The service is given this playlist just
					// before, so that index refers to it.
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(
							"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX",
							track);
					
					serviceIntent.putExtra(
							"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					
					String eventName = getEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else if (sourceId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (sourceId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (sourceId == R.id.prev) {
				// Despite its name, isCurrentPlaylistPlaying checks only that the service holds a
				// matching playlist, so this branch is also taken while the service is paused or
				// stopped.
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							audioService.getPrevAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast
						.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (sourceId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(),
							null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast
						.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (sourceId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
				// ALL_TRACKS, then back to OFF, with a toast naming the new mode each time.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (sourceId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * Both playlists get the new mode. The service's playlist is reshuffled only when it does not
	 * already share its shuffle with this one, such as the same instance adopted in
	 * onServiceConnected; with no local playlist it is always reshuffled. The mode is then saved,
	 * and a toast is shown for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				svcPlaylist.shuffleMode = shuffle;
				if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
					boolean reshuffle = (playlist != null) ?
							!svcPlaylist.sharesShuffleWith(playlist) :
								true;
					if (reshuffle) {
						svcPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIcon(shuffle);
		
		// commit writes synchronously, so a getShuffleMode call straight after this reads the new
		// value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
		
	}
	
	/**
	 * A named preferences file is used, so the stored modes are shared by any code that opens the
	 * same name. This differs from getPreferences, which saveScrollPosition uses and which is
	 * private to this activity.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = 
				getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity",
						Activity.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The service changes its mode through its own setter, while this playlist's field is set
	 * directly. The rest mirrors setShuffleMode, without any reshuffling.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
		
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;

		// Created lazily with empty text; showToast then sets the real text on the shared toast
		// each time.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL resets
	 * the drawable and tints it with the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) { 
		ImageButton shuffleButton = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			int color = secondaryColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;
			
			default:
				shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK is told apart by its repeat-one drawable, and ALL_TRACKS is told apart from OFF
	 * only by its primary-colour tint. The final SRC_IN filter sets the tint that remains.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)
				findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null) {
			int color = secondaryColor;
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			
			case ALL_TRACKS:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			
			default:
				repeatButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
						secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	// Brings the play controls in line with the toolbar theme; -1 takes the colour from the theme.
	private void applyToolbarColors(int color) {
		// Because -1 is the flag for using the theme, an opaque white argument, which is also -1
		// as an int, takes the theme path too. If the theme attribute resolves to 0, primaryColor
		// keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The secondary colour starts as a copy of the primary one and is then derived from the
		// toolbar theme when that theme is set.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), primaryColor);
		}
		
		// Play, pause, prev, next and the time and title texts take the primary colour, while
		// shuffle and repeat take the secondary colour until updateShuffleIcon or updateRepeatIcon
		// tints them again for their mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}

	/**
	 * True only when a service is connected and this playlist isSameAs the service's playlist. The
	 * playback state is not checked.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Order matters: the music controls and buttons are wired up first, then the track list, then
	 * the saved state is restored, and only then is the playlist chosen. Playback waits for the
	 * service connection started in onStart.
	 */
	public void onCreate(Bundle savedState) {
		
		super.onCreate(savedState);

		broadcastManager =
				LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio628602_activity_title);
		// The control strip is inflated from a ViewStub. If inflation returns null, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton =
				(ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton =
				(ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		trackList = (RecyclerView)
                findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);
		
		// Resolved once; the value is later used by both share paths for the app-name fallback.
		if (appNameResId == -1)
			appNameResId = AppLabel.getNameResId(this);
		
		// True when the info dialog was showing or a fetch was still pending before recreation. It
		// selects the playlist's maximum age further down.
		boolean trackInfoPending = false;
		if (savedState != null) {
			showingTrackInfo = savedState
					.getBoolean(SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastFailedUrl = savedState
					.getString(LAST_BAD7_HTML);
			// A fetch that was in progress is remembered so onPrepareDialog can start it again for
			// the restored progress dialog.
			pendingTrackInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(
					PLAYLIST_IS_EXPANDABLE);
		}
		
		// Only the autoplay index is kept from the launching intent. The fromNotification lookup
		// has no effect on state.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is loaded from its saved file and the
		// result arrives by broadcast, while a plain one is built from resources at once. When the
		// manager is already busy, its broadcast will deliver the playlist.
		if (!Audio628602_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio628602_track_types,
					R.array.Audio628602_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean inForeground = !showingTrackInfo &&
						!trackInfoPending;
				// One day is the maximum age of the saved playlist file. While track
				// info is showing or pending, 0 is passed instead.
				loadPlaylist((inForeground) ?
						DateUtils.DAY_IN_MILLIS : 0l);
			} else {
				// Built synchronously from the four resource arrays, using the saved modes and
				// this class's name.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio628602/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio628602_track_files,
					R.array.Audio628602_track_titles,
					R.array.Audio628602_track_descriptions,
					R.array.Audio628602_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				this.playlist = resourceBuilder.build();

				// The adapter is created here. The service is normally not connected yet, so any
				// autoplay waits for onServiceConnected.
				refreshTrackList();
			}
		} else {
			// After recreation, the restored flags are kept. Only a fresh start works out again
			// whether the list is expandable.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio628602_track_types,
						R.array.Audio628602_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio628602_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		applyToolbarColors(-1);
	}

	/**
	 * The list position is stored on every pause, so returning to the screen or refreshing the
	 * playlist scrolls back to the same row.
	 */
	public void onPause() {
		super.onPause();
		
		saveScrollPosition();

		retainingInstance = false;
	}
	
	private void saveScrollPosition() {
		if (trackLayoutManager != null) {
			// With no fully visible row, RecyclerView.NO_POSITION is returned and replaced by 0,
			// so a saved index is never negative.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			
			// Activity-private preferences store the row index, the playlist's player state and
			// its current track. commit writes them before this method returns.
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Called by refreshTrackList after the adapter is set, so scrolling works on the new rows. A
	 * missing key gives row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(index);
		}
	}
	
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The info fetch is cancelled and the service reference dropped before super.onDestroy, so no
	 * callback reaches a destroyed activity through these fields.
	 */
	public void onDestroy() {
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		// The scroll position is saved before the expansion starts, so the refreshed list can
		// return to the same row when the EXPANDED broadcast arrives.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			
			String eventName = getEventName();
			String title = getActivityTitleForAnalytics();
			
			handled = true;
			break;

		// The shuffle entries do not set handled, so super.onOptionsItemSelected is also called
		// for them. The repeat entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
					null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
					null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, 
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// The service's now-playing text is preferred while it is prepared, but the no_track
		// placeholder is ignored. A public uri is then appended after a space. Otherwise this
		// playlist's current item is described, and the app name is used last.
		case R.id.share:
			String itemDescription = "";
			// For example, now-playing text "X" and public uri "u" give listening_to("X") followed
			// by " u".
			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && 
						!text.equals(getString(R.string.no_track)))
					itemDescription = getString(R.string.listening_to, text);
				
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasPublicUri()) {
					text = itemDescription;
					text = (text.length() > 0) ? text + " " : text;
					text += currentItem.uri;
					itemDescription = text;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemDescription = describeItem(playlist.getCurrentItem());
			}
			
			// With nothing to describe, the app's name is shared instead.
			if (itemDescription.length() == 0) {
				String appName = AppLabel.getName(this, appNameResId);
				itemDescription = getString(R.string.listening_to, appName);
			}
			Intent sendIntent = new Intent(
					Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
			startActivity(sendIntent);
			
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
			
		default:
			break;
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	/**
	 * Marks the submenu entries matching the current modes. A shuffle mode other than SEQUENTIAL
	 * checks "on", and any repeat mode not listed checks "off".
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu =
				menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int shuffleResID = R.id.shuffle_mode_off;
				if (shuffle != Playlist.ShuffleMode.SEQUENTIAL)
					shuffleResID = R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(shuffleResID);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int repeatResID;
				
				switch (repeat) {
				case OFF:
				default:
					repeatResID = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatResID = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatResID = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatSubMenu.findItem(repeatResID);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type passed earlier. A refused grant or an empty result array
	 * sets nothing, and pending state is cleared for every code, including ones handed to the
	 * superclass.
	 */
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    	switch (requestCode) {
    	case REQUEST_RINGTONE_PERMISSION:
    	{
    		if (grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
    		}
    		break;
    	}
    	case REQUEST_NOTIFICATION_SOUND_PERMISSION:
    	{
    		if (grantResults.length > 0
    				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
    		}
    		break;
    	}
    	case REQUEST_ALARM_SOUND_PERMISSION:
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
			}
			break;
		}
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Only expandable playlists are refreshed here. An EXPANDED status triggers a new expansion,
	 * and SAVED reloads the saved file if it is at most one day old.
	 */
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status =
					Audio628602_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing.
	 * Otherwise the key is not written, and onCreate reads the default 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO,
					pendingTrackInfoItem);
		}
		
		outState.putString(LAST_BAD7_HTML, lastFailedUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binding happens once per start, guarded by serviceBound and bindRequested. Each receiver is
	 * registered only when its field is null, so the matching onStop clears the fields to allow a
	 * later registration.
	 */
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, serviceConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter activityFilter = new IntentFilter(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
			activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(
						audioServiceReceiver, activityFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter activityFilter = new IntentFilter(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
			activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(
						setRingtoneReceiver, activityFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter activityFilter = new IntentFilter(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			activityFilter.addAction(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.ERROR");
			activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(
						playlistManagerReceiver, activityFilter);
		}
		
		// Refreshes the controls right away. They show no_track until onServiceConnected calls
		// this again with a live service.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in order: save, cancel the cache task, unbind, unregister the receivers, drop
	 * cached views and stop the animation. The seek bar and title fields are nulled so later calls
	 * look up the views again.
	 */
	public void onStop() {
		super.onStop();
		
		// Save the expandable playlist unless it is already saved
		if (playlistExpandable && !Audio628602_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding that is connected or still connecting is unbound; unbindService on a
		// connection that was never bound would throw.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * The playlist is not put into the intent. It is handed over through the static
	 * Audio628602_PlaylistManager.setCurrentPlaylist just before the SAVE action is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.SAVE",
				null, this, Audio628602_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
				"Audio628602_playlist.json");
		Audio628602_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * The saved json is loaded with a maximum age. A value of 0 is passed while track info is
	 * pending, and the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAgeInMilliseconds) {
		Intent serviceIntent = new Intent(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.LOAD",
				null, this, Audio628602_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", 
				"Audio628602_playlist.json");
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxPlaylistAgeInMilliseconds);
		
		startService(serviceIntent);
	}
	
	/**
	 * The adapter is created once and later just pointed at the current playlist, then the scroll
	 * position is restored. Pending autoplay runs only when the service is stopped, or paused on a
	 * different playlist, yet the flags are consumed in every case.
	 */
	private void refreshTrackList() {
		if (trackList == null)
			return;
		
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio628602));
			
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			boolean samePlaylist = false;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, with autoPlayTrack 2 and the service already playing, nothing
				// starts and autoPlayTrack goes back to -1.
				if (audioService.isStopped() || 
						(audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !samePlaylist))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	
	// Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both receiver branches assign playlist before calling this method, so playlist and
		// newPlaylist are the same object here. If the service holds a different playlist that is
		// not isSameAs the new one, the method returns early and the service keeps its own.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				if (!svcPlaylist.isIdentical(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					// The service's cursor is trusted only if it points at the item the service is
					// actually on. Otherwise that item is searched for in the new playlist, by
					// item and then by uri; for example, item X at index 4 that now sits at 6
					// gives index 6.
					int position = svcPlaylist.getCurrentIndex();
					if (position == -1 ||
							!AudioItem.areSameTrack(svcPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							position = newPlaylist.indexOf(svcItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(svcItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				// The player state is copied from the service, so the rows can show play or pause
				// on the right track.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Builds a playlist with the current modes and hands it to the manager through the static
	 * setter. The resource array ids and the file name go into the intent, together with a request
	 * to save after expanding. The local variable shadows the field, so the activity's list
	 * changes only when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio628602_PlaylistManager.class);
		
		// Uses the application context for the intent, so the expansion request does not hold this
		// activity.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio628602/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		
		builder.className = getClass().getName();
		
		Playlist playlist = builder.build();
		Audio628602_PlaylistManager.setCurrentPlaylist(playlist);
		
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio628602_track_files);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio628602_track_titles);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio628602_track_descriptions);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio628602_track_types);
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", 
				"Audio628602_playlist.json");
		serviceIntent.putExtra(
				"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	private void updatePlayPauseButtons(boolean startPlayback) {
		// The argument is forced to false unless the service holds this playlist, and exactly one
		// of play or pause is then visible.
		boolean playing = startPlayback && isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton)
				findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility((playing) ? View.GONE : 
				View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)
				findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility((playing) ? View.VISIBLE : 
				View.GONE);
		}
	}
	
	/**
	 * The seek bar is looked up again on each call because onStop clears it. When the service
	 * holds this playlist, the bar is enabled and synced; otherwise everything resets to 0:00 with
	 * the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar =
				(SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum and the progress both come from the service in the same units,
					// so TimeFormat.format can turn either value into text.
					seekBar.setMax(audioService.getDuration());
					
					// The service's text replaces the title only when no title view is cached yet,
					// no text exists, or the placeholder is shown, so an error message or a blank
					// title set by a receiver is otherwise kept.
					if (trackTitleView == null || 
							statusText == null || 
							statusText.equals(
									getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
				
					String elapsedText = "0:00";
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						elapsedText = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(elapsedText);
					
					String durationText = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						durationText = TimeFormat.format(duration);
					}
					setTotalTimeText(durationText);
					
					// Starts the once-a-second progress chain only while playing; progressRunnable
					// keeps itself going after that.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000l);
				} else {
					seekBar.setProgress(0);
				}
				
				// Only drags by the user seek the service. The elapsed text follows the thumb even
				// when the service holds another playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String progressText = TimeFormat.format(progress);
							setCurrentTimeText(progressText);
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Does nothing until the time view has been found. Otherwise it forces the view visible, so
	 * blinking cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view is looked up lazily and cached. A missing view means the text is silently dropped.
	 */
	private void setCurrentTimeText(String currentTime) {
		
		if (currentTimeView == null)
			currentTimeView =
				(TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		
		if (totalTimeView == null)
			totalTimeView =
				(TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * A swatch of -1 leaves the background unchanged. A textRGB of -1 makes
	 * applyToolbarColors fall back to the theme colour.
	 */
	protected void onToolbarSwatchReady(int swatchRGB, int textRGB) {
		// The swatch colours the control strip, and the text colour, or the theme when it is -1,
		// then retints the controls.
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;
			
			LinearLayout music_controls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (music_controls != null)
				music_controls.setBackgroundColor(toolbarColor);
			
		}
		applyToolbarColors(textRGB);
	}
	
	protected void onUserLeaveHint() {}
	
	/**
	 * statusText is written before the view lookup, so the title survives recreation even when the
	 * view does not exist.
	 */
	private void setTrackTitle(String title) {
		
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView =
				(TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The task fields are cleared at once, but all dialog and view work is posted to handler, so
	 * it runs on that handler's thread. The progress dialog is removed before the info dialog is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, 
			final ListenerStats metadata) {
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String listenerStatsText = "";
					// The stats are compared by reference with ListenerStats.empty(). With real
					// stats, the stream's song title goes under the item title after a blank line,
					// for example "T", a line break, a blank line and then "S".
					if (metadata != null && metadata != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						
						trackInfoTitle =
								(metadata.getSongTitle().length() > 0) ?
										item.title + lineSeparator + lineSeparator + 
										metadata.getSongTitle() : item.title;
						// A non-zero status reads as online and zero as offline. It is followed by
						// lines for current and unique listeners, the peak, the maximum and the
						// bitrate.
						listenerStatsText = getString(metadata.status != 0 
								? R.string.metadata_status_online 
										: R.string.metadata_status_offline) + lineSeparator
						+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
						+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
						+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
						+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = listenerStatsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					// Artist, album and year are cleared and the scroll reset, so nothing from a
					// previous track appears.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					differsFromLastFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Without a refresh menu item, the request is only recorded, and onCreateOptionsMenu starts
	 * the animation later. With the item present, it is expanded now and the flag is cleared.
	 */
	private void startRefreshAnimation() {
		boolean progress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			progress = true;
		}
		
		startProgressWhenReady = progress;
	}

	/**
	 * Collapses the item if it exists and always clears the recorded request, so a later menu
	 * build does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * Reconciles the cache entries of this playlist's tracks with the files on disk and with the
	 * live playback state. It runs off the main thread and reports through its Boolean result
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Not set by the constructor, so it must be assigned before execute; doInBackground reads
		 * the activity's fields through it.
		 */
		Audio628602 owner;
		
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			
			if (owner.playlist != null && 
					owner.audioCacheService != null) {
					
					// With caching turned off, every cached flag below counts as having no file.
					boolean useCache = CacheSettings.isCacheEnabled();
					boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
					
					if (owner.audioService != null) {
						boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
						// Outside the service's playlist, the empty item is used, so no row
						// matches as the current track.
						AudioItem currentItem = 
								(isCurrentPlaylist) ? owner.audioService.getCurrentItem() : 
									AudioItem.empty();
						boolean currentTrack = true;
					
						int trackCount = owner.playlist.size();
						// The loop stops early once the task is cancelled, which onStop does.
						for (int i = 0; (i < trackCount && !isCancelled()); i++) {
							AudioItem item = owner.playlist.getItem(i);
							if (item != null) {
								String itemUri = item.uri;
								currentTrack = item.isSameTrack(currentItem);
								if (owner.audioCacheService.hasItem(itemUri)) {
									
									CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
									
									// An entry marked cached whose file is gone, or whose name is
									// empty, loses its flag.
									if (cacheItem.cached) {
										boolean exists = useCache && owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCachedFilePath(
														cacheItem.fileName)).exists();
										if (!exists) {
											owner.audioCacheService.setItemFlag(itemUri, false);
											result = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = useCache && owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCachedFilePath(
														cacheItem.fileName)).exists();
										if (exists) {
											owner.audioCacheService.setItemFlag(itemUri, true);
										} else {
											owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										result = true;
									}

									CacheItem.CacheState cacheState = cacheItem.state;
									// With auto-download on, a QUEUED cacheable track that is not
									// a live stream is queued again. Otherwise a PLAYING or
									// STREAMING state left on any track that is not the service's
									// current one becomes STOPPED.
									if (!autoDownload || cacheState != CacheItem.CacheState.QUEUED) {
										if ((cacheState == CacheItem.CacheState.PLAYING ||
												cacheState == CacheItem.CacheState.STREAMING) &&
											(!isCurrentPlaylist || !currentTrack)) {
											owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
											result = true;
										}
									} else if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(item.uri);
									}
								}
								
								// The current track's state is taken from the service: streaming,
								// playing or paused. This runs whether or not the cache has an
								// entry for the uri.
								if (isCurrentPlaylist && currentTrack) {
									CacheItem.CacheState state = null;
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming())
											state = CacheItem.CacheState.STREAMING;
										else
											state = CacheItem.CacheState.PLAYING;
									} else if (owner.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									}
									if (state != null) {
										owner.audioCacheService.setItemState(itemUri, state);
										result = true;
									}
								}
							}
						}
					} else {
						int trackCount = owner.playlist.size();
						for (int i = 0; (i < trackCount && !isCancelled()); i++) {
							AudioItem item = owner.playlist.getItem(i);
							if (item != null) {
								String itemUri = item.uri;
								if (owner.audioCacheService.hasItem(itemUri)) {
									
									CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
									
									if (cacheItem.cached) {
										boolean exists = useCache && owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCachedFilePath(
														cacheItem.fileName)).exists();
										if (!exists) {
											owner.audioCacheService.setItemFlag(itemUri, false);
											result = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = useCache && owner.audioCacheService != null &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(owner.audioCacheService.getCachedFilePath(
														cacheItem.fileName)).exists();
										if (exists) {
											owner.audioCacheService.setItemFlag(itemUri, true);
										} else {
											owner.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
				}
			}
			return Boolean.valueOf(result);
		}

		/**
		 * Runs on the main thread and redraws the rows only when the background pass reported a
		 * change and the task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			if (!isCancelled() && ((Boolean)result).booleanValue()) {
				if (owner.trackList != null) {
					RecyclerView.Adapter adapter = owner.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		protected final void onCancelled() {}
		
		CacheSyncTask() {}
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist, so a service
	 * playing another screen's list leaves this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action)) {
				String state =
						intent
						.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
				int playerType =
						intent
						.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
				// Preparing resets the time and shows the pause button. Stopped resets the time
				// and clears the title unless it is the placeholder. Playing rebuilds the whole
				// UI. Paused starts the blinking elapsed time.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					
					if (audioService != null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar =
							(SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
						blinkTask.start();
					break;
				
				default:
					break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text =
						intent
						.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) {
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
				
		}
	}
	
	/**
	 * LOADED and EXPANDED both swap in the manager's playlist and hand it to the service.
	 * NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Since && binds tighter than ||, force stays true only when a service exists and
				// either has no playlist or holds one isSameAs the old list. It is computed before
				// the swap for that reason.
				boolean force = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					force = false;
				}

				// Modes are read before the playlist is replaced. When no preferences are
				// available, getRepeatMode and getShuffleMode fall back to the current playlist,
				// and that must still be the old one. The loaded playlist then inherits them.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				// The loaded playlist is fetched from the manager's static holder; a null value
				// leaves everything as it was.
				Playlist managerPlaylist = Audio628602_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);

					refreshTrackList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					savePlaylist();
					
					// When forced, the service takes the new playlist even if syncServicePlaylist
					// returned early for it.
					if (force) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackUi();
					
					if (audioService != null && 
							isCurrentPlaylistPlaying() && 
							audioService.getPlaybackState() == 
								AudioService.PlaybackState.Paused) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}

			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded is rebuilt by expanding from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as LOADED, but without savePlaylist, because expandPlaylist asked for
				// SAVE_AFTER_EXPANDING, and without the UI and blink refresh.
				boolean force = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					force = false;
				}
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist managerPlaylist = Audio628602_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);

					refreshTrackList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (force) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The refresh animation stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628602.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with PlaylistStatus.valueOf, and only
				// ERROR_EXPANDING has an effect.
				String statusCode = intent
						.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for a ringtone. Each failure shows its own toast. Success
	 * hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						
						serviceIntent.putExtra(
								"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						serviceIntent.putExtra(
								"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra(
								"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(serviceIntent);
					}
				} else {
					int errorMessageID = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, errorMessageID, Toast.LENGTH_LONG).show();
				}
			} else {
				int errorMessageID = R.string.error_no_playlist;
				Toast.makeText(this, errorMessageID, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a ringtone type to its display string, for example 4 to alarm_sound. Any other value
	 * throws IllegalArgumentException, and the callers here pass only the three constants.
	 */
	private String getSoundTypeName(int soundType) {
		int soundTypeResId;
		
		switch (soundType) {
		case RINGTONE_TYPE_ALARM_SOUND:
			soundTypeResId = R.string.alarm_sound;
			break;

		case RINGTONE_TYPE_NOTIFICATION_SOUND:
			soundTypeResId = R.string.notification_sound;
			break;

		case RINGTONE_TYPE_RINGTONE:
			soundTypeResId = R.string.ringtone;
			break;
			
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + String.valueOf(soundType));

		}
		return getString(soundTypeResId);
	}

	/**
	 * Negative positions are ignored. The analytics name and title are fetched but not used.
	 */
	@Override
	public final void onItemClick(int position) {
		
		if (position < 0)
			return;
		
		playTrack(position);
		
		String eventName = getEventName();
		String title = getActivityTitleForAnalytics();
	}
	
	/**
	 * The activity's cursor moves first, then the item is read through the adapter. Playback
	 * starts only with both an item and a service, and the service is given this playlist with the
	 * start position reset and auto resume off.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter)trackList.getAdapter();
		AudioItem selectedItem =
				(adapter != null) ? adapter.getItem(position) : null;
		
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			serviceIntent.putExtra(
					"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX",
					position);
			startService(serviceIntent);
			
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			// If the connection was lost, the same play intent is used to bind again and
			// bindRequested is set; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, 
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

}

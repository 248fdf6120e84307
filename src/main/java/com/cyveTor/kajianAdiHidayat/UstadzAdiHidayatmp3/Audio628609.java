/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and lets the
 * user set a track as a ringtone, share it, view its details or manage its cached copy. The
 * activity keeps its own Playlist and hands it to a bound AudioService through
 * syncServicePlaylist, playTrackAt or the play button. The service reports back through local
 * broadcasts that AudioServiceReceiver turns into seek bar, time and title updates. The playlist
 * is built from resource arrays or obtained from the Audio628609_PlaylistManager service. That
 * service replies through broadcasts that PlaylistManagerReceiver uses to swap in the new list.
 * onStart must bind the service and register the receivers before updates arrive, and onStop
 * undoes both; the set-as-sound flow parks a request code and track index in fields while
 * permission dialogs are open.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshList passes this activity to the adapter three
 * times.
 */
public class Audio628609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {

    /**
     * Managed dialog ids for showDialog and removeDialog; the info dialog is filled in
     * onPrepareDialog each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a track-info lookup, because onPrepareDialog
     * launches the background task for pendingItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the storage request codes 1 to 3, which come back through onRequestPermissionsResult
     * instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; almost every use is guarded by a
     * null check because the binding is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; cacheService itself is also null-checked at each use and the
     * intent-based fallbacks run when it is missing.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Inflated in onCreateDialog, populated in onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll offset of the description.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, restored after recreation; showTrackInfoPost resets it to
     * 0 for a new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what the info dialog displays, and are saved to and
     * restored from the instance bundle so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved in the bundle, so a recreated activity reopens
     * the progress dialog and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when its progress dialog is cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * A live stream whose URI equals this value is not fetched again. volatile makes a write from
     * any thread visible to later reads on the UI thread.
     */
    volatile String lastFailedUrl;
    
    /**
     * True when the track resource arrays need the playlist manager to expand them; decides in
     * onCreate whether the list is loaded through the manager or built directly, and gates the
     * manager work in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshList, which start track 0 and clear it; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a busy indicator; null until
     * onCreateOptionsMenu runs or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh indicator made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * The list this activity displays; after onServiceConnected or syncServicePlaylist it may be
     * the same object the service holds, so changes to it can affect playback.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheSession;
    /**
     * -1 is replaced with AppLabel.getNameResId in onCreate.
     */
    int appNameResId = -1;
    /**
     * Both -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that rapid mode changes replace the visible message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are placeholders until applyToolbarColors runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * bindRequested covers the gap between bindService and onServiceConnected, so onStart and
     * playTrackAt do not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Each flag gates both the context-menu entry and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; the blink runnable applies it and then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, so posted runnables such as
     * the info-dialog updates run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs once the bind made in onStart or playTrackAt completes and reconciles this activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; its get() result can be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar and buttons reflect whatever the service
            // is already playing before any list reconciliation.
            updatePlaybackUi();
            // If this playlist is the service's and playback is paused, the blink starts so the
            // paused state is visible right after reconnecting.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // A service with no list, or an empty one, receives this activity's list from the
                // start with auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter listAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                    
                }
                
                // Pending autoplay is done here because playTrackAt needs a live service; an
                // explicit track index from the intent takes priority over autoPlayPending, and
                // both are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
                
            }
            // The indicators are redrawn after the playlist may have changed, since getShuffleMode
            // and getRepeatMode fall back to the playlist or service when no preferences are
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // On connection the cache service is given its current data file name and then the
            // activity-specific file name through mergeAndDelete.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio628609_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The session handle is dropped together with the connection.
            cacheSession = null;
        }
    };
    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility alternates on each tick because timeBlinkOn flips after it is applied.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; it reschedules itself only when isPlaying is
     * true, so polling ends by itself on pause or stop and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the seek bar receives
                    // -1, which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses,
     * then the URI when it is public. With title "T", no album, artist "B" and year "2001", the
     * result wraps "T (B, 2001)". Without a title the bare URI is used and the metadata is
     * skipped; for a null item the format string receives an empty title.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            // The metadata and public-URI branch below runs only when a title exists, so a
            // title-less item is labeled by its URI whether or not that URI is public.
            if (itemTitle == null || itemTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            } 
            else 
            {
                title = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The commas are added only between present parts, so one present part gives "(x)"
                // and never a stray separator.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasPublicUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED both replace the playlist with
     * the manager's current one, NOT_LOADED falls back to expanding from resources, and an
     * expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoplay;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoplay is true only when the service exists and either has no list or holds
                // one matching the old playlist. It is computed before playlist is replaced, so it
                // compares against the previous list, and the audioService call below cannot see
                // null.
                autoplay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the playlist is replaced, so the newly loaded list keeps
                // the user's current shuffle and repeat choice rather than whatever was stored
                // with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio628609_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so refreshList sees
                    // the service already holding the new list when it decides whether to
                    // autoplay.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded list is saved here; an expanded list is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoplay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio628609_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The indicator is hidden even when the manager had no current playlist, so the
                // busy state always ends on this broadcast.
                hideRefreshAction();
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * type doubles as the permission request code. REQUEST_WRITE_EXTERNAL_STORAGE + 0, + 1 and + 2
     * give 1, 2 and 3, meaning ringtone, notification and alarm. permissionTrackIndex holds the
     * track index. The pair is kept so the result callbacks know what to set.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        
        // When storage permission is already granted, the requested sound is applied at once and
        // the pending pair is cleared.
        if (ContextCompat
                .checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED)
        {
            
            // If the user has declined before, an explanation is shown first and the system prompt
            // only appears after the positive button.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reuses the stored request code so onRequestPermissionsResult
                                    // can tell which sound type was asked for.
                                    ActivityCompat
                                        .requestPermissions(
                                                Audio628609.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                    break;
                                // Declining the explanation drops the pending pair, so a later
                                // result cannot set a sound for a stale track.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    };
                    
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else {
                // The answer arrives in onRequestPermissionsResult under this same type, which
                // reads the track index back from permissionTrackIndex.
                ActivityCompat
                    .requestPermissions(
                            this,
                            new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            type);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type: code 1 becomes TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION and 3 TYPE_ALARM; any other value does nothing.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE + 0:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE + 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE + 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON list; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, onRestart the same, and onCreate passes 0 when the info dialog is open or
     * pending.
     */
    private void loadPlaylist(long cacheOnlyMaxAgeMilliSecs) {
        Intent intent =
                new Intent(
                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio628609_PlaylistManager.class);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628609_playlist.json");
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheOnlyMaxAgeMilliSecs);
        startService(intent);
    }
    

    /**
     * Fills the trackInfo fields that onPrepareDialog displays. With no listener stats only the
     * item title is used; otherwise the current song title is appended after a blank line and the
     * listener block is built. Artist, album and year are always reset to empty strings, so those
     * dialog sections are hidden.
     */
    private void showTrackInfo(AudioItem item, ListenerStats stats) {
        String infoTitle;
        String shoutcast = "";
        // The stats are compared by reference with ListenerStats.empty(), so only that exact
        // object or null selects the title-only branch.
        if (stats == null || stats == ListenerStats.empty()) {
            infoTitle = item.title;
        }
        else {
            String nl = System.getProperty("line.separator");
            String title = item.title;
            if (stats.getSongTitle().length() > 0) {
                title += nl + nl + stats.getSongTitle();
            }
            infoTitle = title;
            // A nonzero status is shown as online.
            int statusResId = stats.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            // One line each for status, current and unique listeners, peak, maximum and bitrate,
            // joined with the platform line separator.
            shoutcast = getString(statusResId) + nl +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) +
                            nl +
                    getString(R.string.metadata_bitrate, stats.bitrate)
            ;
        }
    
        trackInfoTitle = infoTitle;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Lookup callbacks call this when a result is ready; the work is posted to the handler so the
     * dialogs change on the handler's thread. pendingItem and infoTask are cleared first so a
     * later save or cancel does not restart or cancel a finished lookup.
     */
    void showTrackInfoPost(final AudioItem item, final ListenerStats stats) {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown; removeDialog
                    // also discards it, so the next lookup builds a fresh one.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }
    // Hands the new playlist to the audio service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before any of the comparisons below.
                Playlist.prepare();
                // If the service list differs from the current playlist object and does not match
                // the new list either, the service keeps its own list untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the track
                    // the service is playing; otherwise the playing item is searched for in the
                    // new list by item and then by URI. For example, a track at index 2 in the
                    // service list that now sits at index 3 is found and carried over as 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a list, the new one takes over its playback
                // state so the UI does not show a running track as stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, persists it under
     * PLAYLIST_MODE, and shows an optional toast. The service list is reshuffled only when it does
     * not already share a shuffle with this list, so a list both sides hold is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !servicePlaylist.sharesShuffleWith(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Only SHUFFLE is drawn in the primary color; SEQUENTIAL and any other mode use the accent
     * color with the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Sets the repeat mode on the service and on this playlist, redraws the indicator and persists
     * it under REPEAT_MODE; menu handlers pass a null message so no toast is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn in the primary color,
     * OFF and unknown modes in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeAttrs.getColor(
                                Audio628609.this,
                                R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * The same click listener serves both buttons, so callers must switch on the button id; the
     * cancel listener covers back-press and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    /**
     * Pause is visible only while the service plays and its list is this activity's; in every
     * other case play is visible. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns false for a null URI, so a null URI never counts as a new URI; otherwise true when
     * it differs from lastFailedUrl, for example "a" versus "b" gives true and "a" versus "a"
     * false.
     */
    private boolean differsFromLastFailedUrl(String candidate) {
        return candidate != null && !candidate.equals(lastFailedUrl);
    }
    /**
     * First step of setting a sound when the system setting is not writable: stores the pending
     * pair and, on confirmation, opens the system screen that grants write-settings access for
     * this package. onActivityResult resumes with setSoundWithPermission when access was granted.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
                            // The result comes back under REQUEST_WRITE_SETTINGS, which
                            // onActivityResult checks for.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            };
        
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };
        
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    /**
     * A color of -1 means the foreground color is derived from the toolbar theme's text color. If
     * the theme attribute is absent, primaryColor keeps its previous value. The accent is the
     * theme's secondary text color, with primaryColor passed along; without a toolbar theme the
     * accent equals the primary.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color =
                        ThemeAttrs.getTextColor(
                                ThemeAttrs.themedContext(
                                        this,
                                        toolbarThemeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor =
                    ThemeAttrs.getSecondaryTextColor(
                            ThemeAttrs.themedContext(
                                    this,
                                    toolbarThemeId),
                            primaryColor);
        }
        
        // Transport buttons, title and time labels get the primary color; the shuffle and repeat
        // indicators get the accent, though their update methods later recolor active modes with
        // the primary.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio. The first failing check shows a toast. Only when all pass
     * does SetRingtoneService start with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                    .show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * The label is looked up once and cached; onStop does not clear it, unlike the title view.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    /**
     * Sets the playlist's current index even when nothing can be played. The item is taken from
     * the adapter, so no play request is sent until the adapter and the service both exist. The
     * play intent carries the index and goes through startService so playback keeps going after
     * unbinding.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter listAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
            
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
    
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
    
            // Binding here covers a play request made before onStart's bind completed; the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }
    /**
     * Lower-cases the fixed word and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String s = "Audio".toLowerCase() + "_event";
        return s;
    }
    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    /**
     * statusText is recorded even when no title view exists, because other code compares it with
     * the no_track string and it is saved in the instance bundle.
     */
    private void setTrackTitle(String title) {
        
        statusText = title;
        
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it afterwards. An empty playlist descriptor carrying the name, the current modes and this
     * class name is stored as the manager's current playlist before the service starts. The
     * refresh indicator stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        
        Intent intent =
                new Intent(
                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio628609_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628609/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio628609_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628609_track_files);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628609_track_titles);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628609_track_descriptions);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628609_track_types);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628609_playlist.json");
        
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(intent);
        
        showRefreshAction();
    }
    /**
     * Creates the adapter the first time and otherwise points it at the current playlist, then
     * restores the saved scroll position. Pending autoplay runs only when the service is stopped,
     * or paused on a different list, so ongoing playback of this list is never restarted.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio628609));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter listAdapter = adapter != null ? (PlaylistAdapter)adapter : null;
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }
        
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is consumed even when playback was left alone.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending there is nothing to clear, so the method ends early.
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The saved preference wins. loadSavedRepeatMode returns null only when no preferences object
     * is available, because its default is OFF; only then does the playlist, then the service,
     * then OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = audioService != null ?
                        audioService.getRepeatMode() :
                        Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * The same lookup as getRepeatMode, with SEQUENTIAL as the last fallback and as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = audioService != null ?
                        audioService.getShuffleMode() :
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Reads the index saved by saveListPosition, defaulting to 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, such as an empty list or one where no row is fully visible, is stored
            // as 0 so the restore always has a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(
                            "listIndex",
                            listIndex);
                    // The playlist's player state and current index are stored next to the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        edit.putString(
                                "playerState",
                                playlist.playerState.name());
                        edit.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    /**
     * True when the service's list matches this activity's, whatever the playback state; the
     * receivers and controls use it to decide whether service events concern this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Below Android 6.0 there is no runtime write-settings check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }
    /**
     * With the menu built, the action view is expanded now; otherwise the request is remembered in
     * progressWhenReady.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        }
        progressWhenReady = progress;
    }
    private void hideRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }
    /**
     * Re-finds the seek bar each time and splits into two cases. When the service is absent or its
     * list is not this one, everything resets to zero with the no_track title. Otherwise the bar
     * is enabled, and if the service is prepared it takes the duration, position and title and
     * starts the one-second progress polling while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no real title is
                    // shown yet, so an error message or the blank stopped title set by a broadcast
                    // is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call; only user drags seek the service,
                // and only while its list is this one, but the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Publishes this playlist as the manager's current one and starts the SAVE action with the
     * same file name used by load and expand.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio628609_PlaylistManager.class);
        intent.putExtra(
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628609_playlist.json");
        Audio628609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Visibility is restored because a blink may have been stopped while the label was hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        
        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id selects the action and its item id carries the track position, which
     * onContextItemSelected reads back: 6 is info, 1 ringtone, 2 notification sound, 3 alarm sound
     * and 4 share. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu
                        .add(
                                6,
                                position,
                                0,
                                R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu
                        .add(
                                1,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu
                        .add(
                                2,
                                position,
                                0,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu
                        .add(
                                3,
                                position,
                                0,
                                R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu
                        .add(
                                4,
                                position,
                                0,
                                R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628609_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNamesArray =
                resources.getStringArray(
                        R.array.activity_000_classes);
        return classNamesArray;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen closes, a pending request continues to the
     * storage-permission step if access is now granted; otherwise the pending pair is dropped. The
     * super call still runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Dispatches by view id. Play hands this playlist to the service and starts it at the current
     * index, or 0 with no playlist. Prev and next control the service only while its list is this
     * one, and otherwise just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int index = -1;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every press, so pressing play can switch the
                    // service from another list to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    Intent intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    index = playlist != null ?
                            playlist.getCurrentIndex() :
                            0;
                    intent.putExtra(
                            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX",
                            index);
                    
                    intent.putExtra(
                            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
                            PlayerType.STREAM.ordinal());
                    startService(intent);
                    
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getPrevAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode is left
                // as is.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                default:
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    /**
     * The item id is the track position set in onCreateContextMenu and the group id selects the
     * action. A handled group returns true; unknown groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // When system settings are already writable the flow goes straight to the
                    // storage-permission step; otherwise it starts with the write-settings screen.
                    // Both keep the request code 1, 2 or 3 for the sound type.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE + 0, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE + 0, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE + 1, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE + 1, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE + 2, index);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE + 2, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String message = null;
                    if (this.playlist != null) {
                        int messageId = 0;
                        // A share message is always built from the item; the app-name text
                        // replaces it only if it is empty.
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            message =
                                    buildTrackLabel(
                                            audioItem);
                            if (message.length() == 0) {
                                message =
                                        getString(
                                                R.string.listening_to,
                                                AppLabel.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            messageId =
                                    R.string.error_could_not_get_selected_item;
                        }
                        if (messageId != 0) Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        
                        // The lookup is not started here; showing the progress dialog triggers
                        // onPrepareDialog, which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Group 11 downloads a cacheable, non-live track and plays it afterwards.
                        // The PLAY intent for AudioService is wrapped in a PendingIntent. Each
                        // PendingIntent takes a fresh request code from RequestCodes, so the
                        // platform creates a separate PendingIntent for each request instead of
                        // reusing an earlier matching one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist =
                                this.playlist;
                        String text = audioItem.title;
                        Intent downloadIntent =
                                new Intent(
                                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        downloadIntent.putExtra(
                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX",
                                index);
                        downloadIntent.putExtra(
                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
                                PlayerType.STREAM.ordinal());
                        if (playlist != null) {
                            downloadIntent.putExtra(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        String playlistManagerPrefix =
                                Audio628609_PlaylistManager.getPrefsName();
                        downloadIntent.putExtra(
                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                playlistManagerPrefix);
                        if (text != null && !text.isEmpty()) {
                            downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", text);
                        }
                        // A pending playlist-load intent travels with the play request as an
                        // extra.
                        Intent loadIntent =
                                Audio628609_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio628609_playlist.json");
                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0);
                        downloadIntent.putExtra(
                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT",
                                pendingIntent);
                        PendingIntent autoplayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        downloadIntent,
                                        0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoplayIntent);
                            }
                            else {
                                downloadIntent =
                                        new Intent(
                                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Group 12 queues a download without autoplay, directly or by intent as above;
                    // live streams and items that are not cacheable are skipped.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && this.playlist != null) {
                    boolean playing;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the selected row is the current track of the
                    // list the service is playing, so another row's menu cannot pause the running
                    // track.
                    playing = (this.playlist.isSameAs(servicePlaylist) &&
                            this.playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.startPosition = 0;
                        
                        audioService.setAutoResume(false);
                        Intent intent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean playing;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playing = (this.playlist.isSameAs(servicePlaylist) &&
                            this.playlist.isCurrentIndex(index));
                    if (playing) {
                        audioService.startPosition = 0;
                        
                        audioService.setAutoResume(false);
                        Intent intent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                
                break;
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean refreshList;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playing = (this.playlist.isSameAs(servicePlaylist) &&
                            this.playlist.isCurrentIndex(index));
                    // Restarting rewinds playback only for the current track, while the cached
                    // byte count is reset for any track whenever the cache service is bound; the
                    // list is redrawn only if something changed.
                    if (playing) {
                        audioService.startPosition = 0;
                        
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemBytes(
                                    this.playlist.getUri(index),
                                    0);
                        }
                        refreshList = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemBytes(
                                    this.playlist.getUri(index),
                                    0);
                            refreshList = true;
                        }
                        else {
                            refreshList = false;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting a cached file goes through the bound service or, when unbound,
                        // a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds the screen and picks the playlist source. The controls stub is inflated, the buttons
     * wired and the recycler set up, then saved state and the launch intent are read. If the
     * playlist manager is idle, an expandable list is loaded through it and any other list is
     * built at once from the resource arrays. While the manager is busy, the result arrives later
     * through the broadcast receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio628609_activity_title);
        
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // A null view means inflation produced nothing, so the stub is hidden.
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
            appNameResId = AppLabel.getNameResId(this);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needTrackInfo;
            
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts as track info being needed, which chooses the
            // zero max age below.
            needTrackInfo |= (pendingItem != null);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
        
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            
            boolean fromNotification =
                    intent.getBooleanExtra(
                            "fromNotification",
                            false);
        }
        
        // autoPlayPending is reset on every creation so only an explicit request in this launch
        // can trigger playback of track 0.
        autoPlayPending = false;
        
        if (!Audio628609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio628609_track_types,
                            R.array.Audio628609_track_files)
            ;
            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 86,400,000 ms normally, or 0 when track info is showing or pending.
                long maxAge = !showingTrackInfo && !needTrackInfo ?
                        24L * 60L * 60L * 1000L :
                        0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio628609/playlist_4";
                builder = builder
                        .fromResources(
                                this,
                                R.array.Audio628609_track_files,
                                R.array.Audio628609_track_titles,
                                R.array.Audio628609_track_descriptions,
                                R.array.Audio628609_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // Built directly from the four resource arrays, with the saved shuffle and repeat
                // modes, and shown at once.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start, because a recreated activity has
            // already restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio628609_track_types,
                                R.array.Audio628609_track_files)
                ;
                needRefreshAction = playlistExpandable;
            }
            if (Audio628609_PlaylistManager.isExpanding(this)) {
                
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Passing -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }
    /**
     * Creates the info dialog and the progress dialog. The info dialog's view is inflated here and
     * filled in onPrepareDialog, which runs every time the dialog is shown. Closing it by OK or
     * cancel clears showingTrackInfo so a recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView =
                    LayoutInflater
                            .from(this)
                            .inflate(
                                    R.layout.audio_track_info,
                                    null);
            dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int id) {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .create()
            ;
            break;
        case DIALOG_GET_TRACK_INFO:
            // Indeterminate progress shown during a lookup. Cancelling stops the task and removes
            // the dialog only while a task is running; without one the cancel handler leaves
            // pendingItem and the dialog registration untouched.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (infoTask != null) {
                                        infoTask.cancel(true);
                                        infoTask = null;
                                        pendingItem = null;
                                        removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Inflates the options menu. The share item is forced into the toolbar with its icon or
     * removed, and the refresh item is kept only when a refresh action is needed, replaying any
     * progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }
    /**
     * Cancels the running lookup and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Repeat items need a playlist and otherwise fall through to super.
     * The shuffle items set the mode but report unhandled, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                    .show();
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so refreshList can restore it
                    // when the rebuilt list arrives.
                    saveListPosition();
                    expandPlaylist();
                
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                {
                    String s = "";
                    // A prepared service supplies the now-playing text and the public URI of its
                    // current item. Without one, the label comes from this playlist's current
                    // item. If both leave the text empty, it names the app instead.
                    if (audioService != null && audioService.isPrepared()) {
                        String text = audioService.getNowPlayingText();
                        if (text != null && text.length() > 0 &&
                                !text.equals(getString(R.string.no_track)))
                        {
                            s = getString(R.string.listening_to, text);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasPublicUri()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += audioItem.uri;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        s =
                                buildTrackLabel(
                                        this.playlist.getCurrentItem());
                    }
                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, AppLabel.getName(this, appNameResId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the list position on every pause, so returning or recreating restores the scroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section's heading, divider and text are shown only when its text is non-empty;
            // a missing title shows a placeholder instead.
            if (showingTrackInfo && trackInfoView != null) {
                
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String t =
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(t);
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; before layout the scroll view has no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
        
            }
            break;
        // Starts the background lookup for pendingItem. Every path ends in showTrackInfoPost, a
        // track-info callback or a posted removeDialog, so the progress dialog is always replaced.
        case DIALOG_GET_TRACK_INFO:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A live stream is fetched only when differsFromLastFailedUrl(url) is true.
                    // Otherwise the info dialog opens at once with empty listener stats.
                    if (differsFromLastFailedUrl(url)) {
                        pendingItem = item;
                
                        final MetadataListener callback = new MetadataListener(this, item);
                        
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfoPost(item, ListenerStats.empty());
                    }
                }
                else {
                    pendingItem = item;
                    
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                
                    if (item.isAsset())  {
                        AssetLoadTask loadTask = new AssetLoadTask(callback);
                        infoTask = loadTask;
                        try {
                            String trackFile = item.uri;
                            String folder = playlist.folder;
                            // An asset path is the playlist folder and the file joined by a slash
                            // when a folder is set; folder "music" and file "a.mp3" give
                            // "music/a.mp3".
                            String filePath =
                                    folder != null && !"".equals(folder) ?
                                    folder + "/" + trackFile :
                                    trackFile;
                            loadTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the lookup ends at once and a
                            // runnable is posted with the item instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlLoadTask loadTask = new UrlLoadTask(callback);
                        infoTask = loadTask;
                        loadTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // A missing pending item, as after a finished or cancelled lookup, posts the error
                // runnable instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }
    /**
     * Marks the submenu entries that match the current shuffle and repeat modes; a mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedMode = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectedMode != null) selectedMode.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedMode = subMenu.findItem(selectedId);
                if (selectedMode != null) selectedMode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The pending pair is cleared on every result, granted or not. permissionTrackIndex is read
     * before that.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE + 0:
                // The sound is set only when a result exists and the first one is a grant; an
                // empty result array, which a cancelled request can produce, sets nothing.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE + 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE + 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    /**
     * On return from the background, an expandable list is re-synced with what the manager has on
     * file: an expanded list is expanded again, a saved list is reloaded with the 24-hour max age,
     * and other states cause no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio628609_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Stores the lookup in progress, the info-dialog fields with its scroll offset and the menu
     * state, so onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // stored trackInfoScrollY is left unchanged and not written.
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
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds to AudioService unless a bind is already live or pending, and registers the three
     * broadcast receivers only when they are null, so a repeated onStart cannot register twice.
     * Each is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent =
                    new Intent(
                            "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            // The player type sent is always STREAM, whatever the preference read above.
            intent.putExtra(
                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
                    PlayerType.STREAM.ordinal());
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // Called right away so the screen shows the last known state even before the bind
        // completes.
        updatePlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters the receivers and drops cached views, so
     * onStart can set everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio628609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so the next start finds them again.
        titleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar uncolored; the foreground always goes to
     * applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
        
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Turns AudioService broadcasts into UI updates, ignoring all of them unless the service's
     * list is this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;
            
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action)) {
                int playerTypeOrdinal;
                String playerState = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
                playerTypeOrdinal = intent.getIntExtra(
                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE",
                        PlayerType.STREAM.ordinal());
                // valueOf throws IllegalArgumentException for an unknown state name, and
                // NullPointerException if the extra is missing.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                // While preparing, the title switches to the new track, pause becomes visible and
                // the time resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    // updatePlaybackUi also reschedules the one-second progress polling that
                    // stopped while paused.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    if (blinkTimer != null) blinkTimer.start();
                    
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    
                    stopTimeBlink();
                    // A stopped player blanks the title unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    
                    break;
                default:
                    break;
                }
                
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress =
                            intent.getIntExtra(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText =
                        intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty title, which
                // matches how the Stopped state clears it.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(
                                getString(R.string.no_track)))
                {
                    playingText = "";
                }
                setTrackTitle(playingText);
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
                // An error message replaces the title; it stays until the next state or text
                // broadcast changes it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    

    // Reconciles the cache service's item states with the files on disk and the current playback.
    final class CacheSyncTask
                        extends
                            AsyncTask<
                                    Object,
                                    Void,
                                    Object>
    {
        /**
         * doInBackground dereferences this without a null check, so it must be assigned before
         * execute.
         */
        Audio628609 activity;
        
        /**
         * Walks every track of the playlist on a background thread and stops early when cancelled.
         * Cached flags are matched to files on disk, queued downloads are re-sent, and stale
         * playing states are reset. The result is a Boolean telling onPostExecute whether the list
         * needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowFileCaching = CacheSettings.isCacheEnabled();
                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    // When the service plays another list, the current track is compared against
                    // an empty item, so the per-track checks below treat no row of this list as
                    // playing.
                    AudioItem playingAudioItem =
                            playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean playingThisTrack =
                                audioItem.isSameTrack(playingAudioItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A cached flag without a file is cleared. With file caching disabled
                            // no file is checked, so exists stays false and the flag is cleared as
                            // well.
                            if (cacheItem.cached) {
                                File file = null;
                                boolean exists = false;
                                if (allowFileCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                {
                                    file =
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                File file = null;
                                boolean exists = false;
                                if (allowFileCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                {
                                    file =
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are re-sent only when auto-download is on and the
                            // item is cacheable and not a live stream.
                            if (allowDownloading &&
                                    state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked playing or streaming is reset to STOPPED
                                // unless it is the current track of the list the service is
                                // playing.
                                if (!playingThisPlaylist || !playingThisTrack) {
                                    activity.cacheService
                                            .setItemState(uri, CacheItem.CacheState.STOPPED)
                                    ;
                                    changed = true;
                                }
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left alone in any other state.
                        if (playingThisPlaylist && playingThisTrack) {
                            AudioCacheService service = null;
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                service = activity.cacheService;
                                cacheState =
                                        activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING
                                ;
                            }
                            else if (activity.audioService.isPaused()) {
                                service = activity.cacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else continue;
                            service.setItemState(uri, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                File file = null;
                                boolean exists = false;
                                if (allowFileCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                {
                                    file =
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                            {
                                File file = null;
                                boolean exists = false;
                                if (allowFileCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                {
                                    file =
                                            new File(
                                                    activity.cacheService.getCachedFilePath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * Nothing is redrawn after cancellation; otherwise the adapter is notified only when
         * doInBackground returned true.
         */
        @Override
        protected final void onPostExecute(final Object changed) {
            if (isCancelled()) return;
        
            if (((Boolean)changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

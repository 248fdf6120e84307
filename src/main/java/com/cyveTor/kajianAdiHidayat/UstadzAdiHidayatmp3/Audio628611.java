/*
 * Shows a fixed set of audio tracks as a scrolling list under a control bar, and plays them by
 * binding to an audio service and sending it action intents. The playlist is either built at once
 * from four resource arrays or, when those arrays call for expansion, obtained from a playlist
 * manager service that loads, expands and saves it and answers by local broadcast. Playback
 * changes come back from the audio service as local broadcasts, which update the seek bar, the
 * play and pause buttons, the title and the list rows. The service bind and every receiver are set
 * up in onStart and released in onStop, so the screen only follows playback while visible. A
 * per-row context menu sets a track as ringtone, notification or alarm sound through a
 * write-settings then storage permission chain, shares it, shows its details, or manages its
 * cached download.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The control-bar buttons, row taps and row context menus all call back into this one instance.
 * Each handler checks for a null service or playlist, because binding and playlist loading both
 * finish after onCreate has returned.
 */
public class Audio628611 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * These request codes equal the context menu group ids of the same sounds.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * The return code for the system write-settings screen. It differs from 1, 2 and 3, so
     * onActivityResult can tell this result apart from the storage permission codes that double as
     * menu groups.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids passed to showDialog. They share values with some permission codes, but dialog
     * ids and permission codes reach separate callbacks, so the overlap has no effect.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a fetch: onPrepareDialog reads gettingTrackInfoItem and
     * launches the matching task. That field must therefore be set before showDialog is called.
     */
    static final int DIALOG_BUSY_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * A single static instance shared by every instance of this screen. isParentReachable hands it
     * this activity and the theme name "material".
     */
    private static AndromoActivity.ParentActivityChecker themeChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Set only by onToolbarSwatchReady when it gets a real colour, and used there as the control
     * bar's background.
     */
    private int toolbarColor;
    private String statusText; // text shown in the track title view
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so this is null for a while after onStart, and every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to the cache service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it in, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The description's vertical scroll offset. It is saved across recreation and reapplied after
     * layout in onPrepareDialog. showTrackInfo resets it to 0 so each newly fetched item starts at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts written by fillTrackInfo. They go into the saved state so a recreated
     * activity can refill the dialog without fetching again. An empty or null entry hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a fetch is requested until showTrackInfo, a failure or a cancel
     * clears it. onSaveInstanceState keeps it, and onCreate treats a restored value as a reason to
     * load the playlist with a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The fetch now running. It is cancelled when the busy dialog is cancelled or the activity is
     * destroyed, and showTrackInfo clears it once a result arrives.
     */
    InfoTask infoTask;
    /**
     * onPrepareDialog compares a live-stream URI against this through differsFromLastFailedUrl; an
     * equal URI gets empty stats without a fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays say the manager service must build the playlist. It decides
     * whether onCreate loads or builds, whether onRestart reloads, and whether onStop saves.
     */
    private boolean clusterExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshAdapter first has both a service and a
     * playlist plays track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds a refresh item. Until then startRefreshSpinner can only
     * record its wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is asked for before the menu exists. onCreateOptionsMenu checks it and
     * starts the spinner then; the flag survives recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the playlist comes from the manager service. It keeps the refresh item in the
     * options menu; when false, the item is removed.
     */
    private boolean refreshPending;
    /**
     * True from the moment the track-info dialog is shown until its OK button or a cancel.
     * onPrepareDialog only fills the dialog while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. The service may hold another playlist, or another object for
     * the same one; isPlayingCurrent compares the two, and most control paths branch on that.
     */
    private Playlist cluster;
    private CacheHandle cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView; // lazy-init, use setCurrentTimeText instead
    private TextView totalTimeView;
    private TextView titleView; // lazy-init, use setTrackTitle instead
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks it up. The share actions use it to name the app when there is no
     * track text.
     */
    int appNameResId = -1;
    /**
     * Both hold -1 when nothing is waiting. They carry a sound request across the system
     * permission and settings screens. pendingTrackIndex holds the list position of the chosen
     * track (the context menu item id). Each path that finishes or
     * abandons a request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast whose text is replaced on each call to showToast, so a quick run of messages
     * reuses one toast.
     */
    private Toast toast = null;
    /**
     * The tints for the control icons and labels. applyToolbarColors sets both from the toolbar
     * theme in onCreate, and again when the toolbar swatch arrives.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBound tracks the live connection. bindRequested stops onStart from binding twice
     * while a bind is still pending. onStop unbinds if either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These gate both the context-menu entries and their handlers. None of them is changed here,
     * so every entry is offered, except the ringtone entry, which also needs a phone radio.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * The next visibility phase of the blinking time label, flipped on every tick.
     */
    private boolean currentLabelVisible = false;
    /**
     * Created as this activity is built, so posts run on the thread that built it. showTrackInfo
     * and the fetch error path post through it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track position from the "AutoPlayTrack" launch extra, or -1. It is used once by
     * onServiceConnected or refreshAdapter, whichever has both the service and the playlist first,
     * and then reset.
     */
    private int startIndex = -1;

    /**
     * Runs each time the bind completes. The order matters: the controls are refreshed first, then
     * the service's playlist is reconciled with this screen's, then any requested auto-play
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service. The reference may yield null, so each
            // later step checks audioService again.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            refreshControls(); // depends on audio svc

            // If this screen's playlist is already loaded and paused, the current-time label
            // starts blinking right away so the pause shows without waiting for a broadcast.
            if (audioService != null &&
                    isPlayingCurrent()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (cluster != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();

                // A service with no tracks takes this playlist from its start, with auto-resume
                // off. A service already holding the same playlist keeps its own object, which
                // then replaces cluster and is handed to the adapter, so both sides share the
                // current index and state. Any other playlist in the service is left alone.
                if (asPlaylist == null || asPlaylist.size() == 0) {
                    audioService.setPlaylist(cluster);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else {
                    if (cluster.isSameAs(asPlaylist)) {
                        cluster = asPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(asPlaylist);
                        }
                    }
                }
                // An explicit start track takes precedence over auto-play. Both markers are
                // cleared afterwards, so a later refreshAdapter does not start playback a second
                // time.
                if (startIndex >= 0) {
                    playTrackAt(startIndex);
                    startIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are set from the saved preferences first, so they show the stored modes
            // even before a playlist is loaded.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its reference until onDestroy, so the
            // control paths still reach the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is told to use "audio_cache.dat" as its current file, and this
            // screen's own cache file name is then passed to mergeAndDelete.
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628611_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Both cache references are dropped together, so the cache actions fall back to
            // intents until a new bind.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored phase and then flips it. Starting from false, the first
            // tick hides the label and the second shows it again. Without a label view, ticks do
            // nothing.
            if (currentTimeView != null) {
                if (currentLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentLabelVisible = !currentLabelVisible;
            }
        }
    });

    /**
     * Polls the service once a second and posts itself again only while playing, so a pause or
     * stop ends the loop on the next tick. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // 0:00 instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a one-line description of a track for sharing. The title comes first, then any
     * non-empty artist, album and year in parentheses joined by commas, then the URI when
     * hasPublicUri holds. For example, title "T" with artist "A" and year "Y" but no album gives
     * "T (A, Y)". A null item gives the empty string.
     */
    private String getTrackStats(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // The parentheses only appear when at least one of the three extra fields is
                // non-empty; a bare title stays bare.
                if (showArtist || showAlbum || showYear) {
                    s += " (";
                    if (showArtist) {
                        s += artist;
                        if (showAlbum) {
                            s += ", " + album;
                        }
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showAlbum) {
                        s += album;
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.hasPublicUri()) {
                    // s already holds the non-empty title here, so the URI is joined with one
                    // space.
                    s = (s.length() > 0 ? s + " " : s) + item.uri;
                }
            } else {
                // Without a title, artist, album and year are ignored, and the result is just the
                // URI, or empty when that is missing too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return s;
    }

    private String describeTrack(AudioItem item) {
        // The stats text is formatted into the listening_to resource string.
        return getString(R.string.listening_to, getTrackStats(item));
    }

    /**
     * Second step of setting a sound. Both callers have already confirmed write-settings access,
     * and this method secures WRITE_EXTERNAL_STORAGE. With storage granted it acts at once.
     * Otherwise the result returns through onRequestPermissionsResult under requestCode, which
     * reads the track position from pendingTrackIndex.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        // Recorded before any branch, so the rationale dialog and onRequestPermissionsResult can
        // still read the request after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the user confirms first. OK requests the
            // permission with the stored code; Cancel, any other button or a dismissal drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628611.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // A direct request. The answer arrives later in onRequestPermissionsResult, which
                // clears the pending pair.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            // Storage is already granted, so the code is turned into its RingtoneManager type and
            // acted on now. An unknown code only clears the pending pair.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSoundFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setSoundFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setSoundFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, limited by the given maximum age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent loadIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.LOAD",
                null, this, Audio628611_PlaylistManager.class);
        loadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628611_playlist.json");
        loadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(loadIntent);
    }

    /**
     * Turns a fetch result into the dialog fields. Stats exist only for live streams, so other
     * tracks get just their title and description.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats metadata) {
        String streamInfo;
        // metadata is checked by reference against ListenerStats.empty(), so the stream-status
        // block is only built from a fetched result.
        if (metadata != null && metadata != ListenerStats.empty()) {
            String rowsep = System.getProperty("line.separator");
            // With title T and song title S, the text is T, two line separators, then S. An
            // empty song title leaves T alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + rowsep + rowsep + metadata.getSongTitle() : item.title;
            // The block is five lines joined by the platform line separator: online or offline
            // status (online for any non-zero status), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            streamInfo = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + rowsep
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + rowsep
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + rowsep
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + rowsep
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }
        trackInfoShoutcast = streamInfo;
        // Artist, album and year are always set to empty, so onPrepareDialog hides those three
        // sections for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch has finished. It clears the in-flight markers at once, but posts the
     * dialog work through the handler so that work runs on the thread that created the handler.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the busy dialog object entirely, so the next request for
                    // it builds a new one through onCreateDialog.
                    removeDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // The offset is reset so a newly fetched description opens at the top rather
                    // than where the previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio628611.this.showDialog(DIALOG_TRACK_INFO);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the primary colour. SEQUENTIAL
     * resets the shuffle drawable and uses the secondary tint. Any other mode resets the drawable,
     * applies the secondary tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to this screen's playlist first; choosing SHUFFLE reorders it at once.
        if (cluster != null) {
            cluster.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                cluster.shuffle();
            }
        }
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service's playlist is reshuffled unless sharesShuffleWith(cluster) reports true.
            // Without a cluster it is always reshuffled when the mode is SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (cluster != null ? !playlist.sharesShuffleWith(cluster) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored under "PLAYLIST_MODE" by name, and getShuffleMode reads it
                // back before anything else. commit writes it synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint. Any other value resets to the
     * plain icon with the secondary tint and returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode before cluster does. It is then stored under "REPEAT_MODE",
        // which getRepeatMode reads back first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (cluster != null) {
            cluster.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both buttons, so callers switch on the button id. The cancel
     * listener handles the back key and outside taps, which reach no button.
     */
    void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and while this screen's playlist is the one in the
        // service. A different playlist playing elsewhere leaves the play button showing here.
        // Exactly one of the two buttons is visible after each call.
        playing = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no bound cache service or the path is null or empty. Otherwise the
     * service maps the path to its cached file, and the result is whether that file exists on
     * disk.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for a non-null string that differs from lastFailedUrl. Null counts as not new.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        return (uri != null && !uri.equals(lastFailedUrl));
    }

    /**
     * The first step when write-settings access is missing. After the user confirms, the system
     * settings screen for this package opens. Its result arrives in onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS, which continues with setSoundWithPermission using the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // hands the loaded playlist to the audio service, keeping the current track position where possible
    private void updatePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Reconciling only happens when the service's playlist is not identical to this
                // screen's cluster. If it is not even the same track list, the method returns and
                // the service keeps what it has.
                if (!current.isIdentical(cluster)) {
                    if (!current.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's own index is kept if it points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by equality and then by URI. For example, if the item sat at index 3
                    // and is at 5 in the reloaded list, indexOf returns 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the rows drawn from the new playlist show what
                // the service is doing.
                playlist.playerState = audioService.getPlaybackState();
            }
            // This runs whenever the service exists and the playlist is non-null, including when
            // the service had no playlist before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped. Otherwise the shared toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // A value of -1 means no colour was given. The primary tint is then read from the toolbar
        // theme's text colour, and stays unchanged if the theme attribute is missing.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, toolbarTheme));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        // The secondary tint starts equal to the primary. It is then derived from the toolbar
        // theme, passing the primary tint to getSecondaryTextColor.
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarTheme), primaryTint);
        }
        // The transport buttons, the title and both time labels get the primary tint; the shuffle
        // and repeat indicators get the secondary one. updateShuffleIcon and updateRepeatIcon may
        // retint the indicators later according to the mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryTint);
        }
    }

    /**
     * position is a playlist index and type is a RingtoneManager type. Each refusal shows a long
     * toast: no mounted external storage, no playlist, no item at that index, a live stream, or a
     * ringtone on a device without a phone radio. Otherwise SetRingtoneService does the work and
     * reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setSoundFromMenu(int position, int type) {
        if (Audio628611.isStorageMounted()) {
            AudioItem item = null;
            if (cluster != null) {
                // An out-of-range position leaves item null, and the user gets the
                // could-not-get-item toast.
                if (cluster.isValidIndex(position)) {
                    item = cluster.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a device without a phone radio;
                        // notification and alarm sounds go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder travels with the item, so the service can locate
                            // the track's file.
                            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER", cluster.folder);
                            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached. A missing view makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * adapterPos indexes both the playlist and the adapter, so the two must agree. The playlist
     * index is set first, so the highlighted row follows even without a service. auto-resume is off
     * because the play intent starts the track itself.
     */
    private void playTrackAt(int adapterPos) {
        if (cluster != null) {
            cluster.setCurrentIndex(adapterPos);
        }
        // recyclerView is set in onCreate, so this must not run before onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(adapterPos) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(cluster);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The intent uses the service's own play action and class, with the track position as
            // an extra. The same intent is reused for the bind below.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio628611.this, audioService.getClass());
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", adapterPos);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound, the same intent is used to bind. onServiceConnected
            // will then refresh the controls, so the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        final String DEFAULT_POST_TYPE = "Audio";
        return DEFAULT_POST_TYPE.toLowerCase() + "_event";
    }

    private String ringtoneTypeName(int type) {
        // Only alarm, ringtone and notification map to a label; any other type throws
        // IllegalArgumentException. Every caller in this class passes one of those three.
        int strId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strId);
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing. refreshControls and the broadcast
        // receiver compare against it, and it survives recreation through the saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The manager gets an empty playlist built with the same name as the one onCreate builds,
     * carrying the current shuffle and repeat modes. It is asked to fill it from the four resource
     * arrays and save it to the playlist file. PLAYLIST_EXPANDED or an ERROR broadcast ends the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio628611_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628611/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio628611_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628611_track_files);
        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628611_track_titles);
        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628611_track_descriptions);
        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628611_track_types);
        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628611_playlist.json");
        expandIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The adapter is created only once, bound to this activity as context and as both listeners.
     * Later calls only swap in the current playlist, then the saved scroll position is restored.
     */
    protected void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, cluster, R.layout.audio_list_row_audio628611);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(cluster);
            }
        }

        restoreScrollPosition();

        // Playback starts only if the service is stopped, or paused on a different playlist. A
        // service playing another list is not interrupted. Either way, a pending startIndex or
        // autoPlayPending is consumed after one attempt. For example, with startIndex 4 and the
        // service playing elsewhere, nothing plays and startIndex becomes -1.
        if (cluster != null && audioService != null) {
            if (startIndex >= 0) {
                boolean sameCluster = cluster.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameCluster)) {
                    playTrackAt(startIndex);
                }
                startIndex = -1;
            } else if (autoPlayPending) {
                boolean sameCluster = cluster.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameCluster)) {
                    playTrackAt(0);
                }
            } else {
                // With no pending start, the method returns here and skips the reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in this named private file, apart from the per-activity file
        // that restoreScrollPosition uses.
        return getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the fallbacks below only run if
        // getSharedPreferences returned null.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (cluster != null) {
                mode = cluster.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The same order applies as for repeat mode: stored preference, then cluster, then
        // service, then SEQUENTIAL. The stored value defaults to SEQUENTIAL, so in practice the
        // preference decides.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (cluster != null) {
                mode = cluster.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreScrollPosition() {
        // The position comes from the activity's own preferences under "listIndex", defaulting to
        // 0, and is applied only once a layout manager exists.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible,
            // findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (cluster != null) {
                        // With a playlist loaded, its player state name and current index are
                        // stored next to the scroll position in the same commit.
                        editor.putString("playerState", cluster.playerState.name());
                        editor.putInt("currentTrack", cluster.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again if onStop has dropped it, then both the bar and the
        // current-time label go back to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrent() {
        // False when either side is missing. Otherwise it is whether cluster is the same playlist
        // as the service's, per isSameAs.
        return (audioService != null && cluster != null && cluster.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API level 23 (M) this access needs no runtime grant, so the check is only made on
        // newer systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // If no TelephonyManager is returned, the device is treated as having a phone radio; only
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (t != null) {
            if (t.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount or any other state makes setSoundFromMenu
        // refuse.
        String s = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(s);
    }

    private void startRefreshSpinner() {
        // With the refresh item present, its action view is expanded and the deferred flag
        // cleared. Otherwise the flag is set so onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // The deferred flag is cleared even when the item is missing, so a later menu build does
        // not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void refreshControls() {
        // The seek bar is looked up fresh on each call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is only live when this screen's playlist is the one in the service. The else
            // branch below resets every control to an idle state.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // Before the service is prepared, its duration and position are not read, and the
                // bar stays at zero.
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is taken from the service only when none is shown yet, or when it
                    // shows the no-track text. A title set from a broadcast or an error message is
                    // left as it is.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String text = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    // The duration is read again for the total label; -1 gives 0:00.
                    total = audioService.getDuration();
                    text = "0:00";
                    if (total != -1) {
                        text = TimeFormat.format(total);
                    }
                    setTotalTimeText(text);
                    // The once-a-second updater is posted only while playing, and it stops itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only a drag by the user seeks, and only
                // while this playlist is in the service; the time label follows the drag in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                             @Override
                                             public void onStartTrackingTouch(SeekBar seekBar) {
                                             }

                                             @Override
                                             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                 if (fromUser && audioService != null) {
                                                     if (isPlayingCurrent()) {
                                                         audioService.seekTo(progress);
                                                     }
                                                     setCurrentTimeText(TimeFormat.format(progress));
                                                 }
                                             }

                                             @Override
                                             public void onStopTrackingTouch(SeekBar seekBar) {
                                             }
                                         }
                );
                updatePlayButtons(audioService.isPlaying());
            } else {
                // In the idle state no row should look active, so the whole list is redrawn after
                // the controls are reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent, and is
     * written to Audio628611_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.action.SAVE",
                null, this, Audio628611_PlaylistManager.class);
        saveIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
                "Audio628611_playlist.json");
        Audio628611_PlaylistManager.setCurrentPlaylist(cluster);
        startService(saveIntent);
    }

    void stopBlink() {
        // Does nothing until the current-time view has been looked up. Otherwise the timer stops
        // and the label is left visible, whichever phase it was in.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a tap the adapter could not place does not reach
        // playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An out-of-range position adds no items at all. A valid position whose item is null still
        // offers the sound and share entries under a generic title.
        if (cluster != null) {
            if (cluster.isValidIndex(position)) {
                AudioItem item = cluster.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group ids double as action codes, and the item id carries the track
                    // position; onContextItemSelected switches on the group and reads the position
                    // back from the item id. Groups 1, 2 and 3 also equal the permission request
                    // codes for ringtone, notification sound and alarm.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices without a phone radio, matching the
                // refusal in setSoundFromMenu.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628611_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the theme name "material" to the shared checker.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen's return code is handled here. The superclass still
        // receives every result afterwards.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // With access now granted and a request still pending, the second step follows. A
            // recreated activity has both pending fields back at -1, so nothing happens then.
            // Without access, the request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current index, or
            // index 0 without a playlist, with player type 0. Nothing happens before the service
            // is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(cluster);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio628611.this, audioService.getClass());
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX",
                            cluster != null ? cluster.getCurrentIndex() : 0);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio628611.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio628611.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If this playlist is not the one in the service, previous and next only move its
                // current index and redraw the rows, without starting playback.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio628611.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (cluster != null) {
                        cluster.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio628611.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (cluster != null) {
                        cluster.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The current mode is
                // read from preferences first, so the toggle follows the stored setting.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group selects the action. An id of -1
        // goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean logEvent = false;
            Intent svcIntent = null;
            switch (item.getGroupId()) {
                case 1: {
                    // Groups 1 to 3 each check write-settings access first. With access they go to
                    // the storage step; without it they ask for access first. The group value is
                    // passed on as the request code.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        // Share builds plain text from describeTrack, falls back to the app name
                        // if that text is empty, and opens the system send chooser. A missing
                        // playlist or item only shows a toast.
                        if (cluster != null) {
                            AudioItem trackItem = cluster.getItem(itemId);
                            if (trackItem != null) {
                                String stats = describeTrack(trackItem);
                                if (stats.length() == 0) {
                                    String name = AppLabel.getName(this, appNameResId);
                                    stats = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, stats);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                case 6: {
                    AudioItem trackItem = null;
                    // The item must be stored before showDialog, because onPrepareDialog reads
                    // gettingTrackInfoItem to decide which fetch to start.
                    if (cluster != null &&
                            (trackItem = cluster.getItem(itemId)) != null) {
                        gettingTrackInfoItem = trackItem;
                        Audio628611.this.showDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
                    }
                }
                break;

                case 11: {
                    AudioItem trackItem = null;
                    if (cluster != null &&
                            (trackItem = cluster.getItem(itemId)) != null) {
                        // Download-then-play applies only to cacheable tracks that are not live
                        // streams; other tracks are ignored silently.
                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play and load intents are not matched to an earlier
                            // PendingIntent and reused with stale extras.
                            int reqCode = RequestCodes.next();
                            Playlist playlist = cluster;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY",
                                    null, Audio628611.this, AudioService.class);
                            playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio628611_PlaylistManager.getPreferencesName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", title);
                            }
                            // The play intent also carries a pending playlist-load intent, so the
                            // service can reload the playlist file when the download triggers
                            // playback.
                            Intent loadIntent = Audio628611_PlaylistManager.createLoadIntent(Audio628611.this, "Audio628611_playlist.json");
                            PendingIntent pi = PendingIntent.getService(Audio628611.this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent playingIntent = PendingIntent.getService(Audio628611.this, reqCode, playIntent, 0);
                            if (playingIntent != null) {
                                // A bound cache service downloads directly and fires the play
                                // intent when done. Otherwise a DOWNLOAD intent with autoplay on
                                // is sent to start the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, playingIntent);
                                } else {
                                    Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT", playingIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: {
                    AudioItem trackItem = null;
                    if (cluster != null &&
                            (trackItem = cluster.getItem(itemId)) != null) {
                        // Queueing a download has the same cacheable and not-live rules. Without a
                        // bound cache service, the intent is sent after the switch through
                        // svcIntent.
                        if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
                                svcIntent = intent;
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (cluster != null && audioCacheService != null) {
                        AudioItem trackItem = cluster.getItem(itemId);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
                case 19: { // delete
                    AudioItem trackItem = null;
                    if (cluster != null &&
                            (trackItem = cluster.getItem(itemId)) != null) {
                        // Deleting goes through an intent when the cache service is not bound, and
                        // through a direct call when it is.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", trackItem.uri);
                            svcIntent = intent;
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15:
                {
                    // Both groups simply play the track at the item's position.
                    playTrackAt(itemId);
                    logEvent = true;
                }
                break;
                case 18:
                {
                    if (audioService != null && cluster != null) {
                        boolean changed = false;
                        // For the track that is current in this playlist while the service holds
                        // it, playback is moved to 0 and the stored byte count reset. For any
                        // other track, only the stored count is reset, which needs a bound cache
                        // service. The rows are redrawn when anything changed.
                        if (cluster.isSameAs(audioService.getPlaylist()) &&
                                cluster.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemBytes(cluster.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemBytes(cluster.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 16: {
                    // Pause and stop only act on the current track of this playlist while the
                    // service holds it. The intent is started after the switch, with auto-resume
                    // turned off.
                    if (audioService != null &&
                            cluster != null &&
                            cluster.isSameAs(audioService.getPlaylist()) &&
                            cluster.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        svcIntent = new Intent(audioService.getPauseAction(), null, Audio628611.this, audioService.getClass());
                    }
                }
                break;
                case 17: {
                    if (audioService != null &&
                            cluster != null &&
                            cluster.isSameAs(audioService.getPlaylist()) &&
                            cluster.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        svcIntent = new Intent(audioService.getStopAction(), null, Audio628611.this, audioService.getClass());
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Groups that built an intent instead of calling a service directly have it started
            // here, once, after the switch.
            if (svcIntent != null) {
                startService(svcIntent);
            }
            if (logEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched before anything else, because onStart registers
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628611_activity_title);
        // The control bar is inflated from a stub. If inflating returns null, the stub is hidden
        // rather than left empty.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several later methods, so the
        // layout must include the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppLabel.getNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // A restored track-info dialog, or a fetch still in flight, counts as restoring. The
        // playlist load below then uses a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            clusterExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" picks a track to play once both the service and the playlist are ready;
        // -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            startIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is requested from it, and
        // a plain one is built at once from the four resource arrays with the saved modes.
        if (!Audio628611_PlaylistManager.isLoading(this)) {
            clusterExpandable = Playlist.isExpandable(this, R.array.Audio628611_track_types, R.array.Audio628611_track_files);
            if (clusterExpandable) {
                refreshPending = true;
                // Normally the saved file may be up to 86400000 ms (24 hours) old; while a
                // track-info dialog is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio628611/playlist_5";

                Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Audio628611_track_files, R.array.Audio628611_track_titles,
                        R.array.Audio628611_track_descriptions, R.array.Audio628611_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                cluster = tracks.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading, and its broadcast will deliver the playlist. A fresh
            // start still needs the expandability flags, and the spinner resumes if expansion is
            // under way.
            if (savedInstanceState == null) {
                refreshPending = clusterExpandable = Playlist.isExpandable(this, R.array.Audio628611_track_types, R.array.Audio628611_track_files);
            }
            if (Audio628611_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 takes the colours from the toolbar theme. onToolbarSwatchReady may apply them
        // again later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's OK button and a cancel both clear showingTrackInfo, so
            // onSaveInstanceState stops asking for it to be restored.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     showingTrackInfo = false;
                                 }
                             }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     showingTrackInfo = false;
                                 }
                             }
                        )
                        .create();
                break;
            case DIALOG_BUSY_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the busy dialog stops the running fetch and forgets the item. With no
                // task running, the dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            Audio628611.this.removeDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either always shown as an action with its icon, or removed from the
        // menu.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while the playlist comes from the manager. A spinner request
        // made before the menu existed is started now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        final int controlBarAdLayoutId = R.id.contentAdLayout;
        // The superclass handles its own delayed ad work first, then the content ad is loaded into
        // the control bar's ad layout.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(controlBarAdLayoutId);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped. Unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // The repeat items only act, and only count as handled, once a playlist exists.
            case R.id.repeat_mode_off:
                if (cluster != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (cluster != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (cluster != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio628611.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case R.id.share: {
                String stats = "";
                // The share text comes from the service's now-playing text and public URI when the
                // service is prepared. Otherwise it comes from this playlist's current item, and
                // as a last resort it names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        stats = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (stats.length() > 0) {
                            stats += " ";
                        }
                        stats += currentItem.uri;
                    }
                } else if (cluster != null && cluster.getCurrentIndex() != -1) {
                    AudioItem currentItem = cluster.getCurrentItem();
                    stats = describeTrack(currentItem);
                }
                if (stats.length() == 0) {
                    String name = AppLabel.getName(this, appNameResId);
                    stats = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stats);
                startActivity(intent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a return to the screen or a recreation
        // restores it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider line and text only when that
            // text is non-empty, and hides all three otherwise. The title alone falls back to a
            // fixed string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; scrolling earlier would have no content height to move
                        // within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     scrollView.scrollTo(0, trackInfoScrollY);
                                 }
                             });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_BUSY_GETTING_TRACK_INFO) {
            // The busy dialog's preparation starts the fetch. Live streams fetch listener stats
            // from the stream URI, assets are read through an AssetFileDescriptor, and other
            // tracks load from their URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastFailedUrl gets empty stats without a network
                    // request.
                    if (differsFromLastFailedUrl(item.uri)) {
                        // A task started here later reaches showTrackInfo through the listener,
                        // which clears these markers and swaps the busy dialog for the info
                        // dialog.
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.Listener listener = new Audio628611_MetadataListener(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoListener listener = new Audio628611_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    infoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = cluster.folder;
                        // A non-empty playlist folder is prefixed to the asset name, so folder "a"
                        // and URI "b.mp3" open "a/b.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio628611_TrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    UrlLoadTask task = new UrlLoadTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                if (handler != null) {
                    // With no item, the busy dialog is removed after this prepare call returns and
                    // a toast says the track info is unavailable.
                    handler.post(new Audio628611_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The submenu entry that matches the saved mode is checked each time the menu opens. Any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode:
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Repeat mode:
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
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
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex carries the track position. A denied request does nothing. The pending
     * pair is cleared for every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists from the manager are refreshed on restart. An expanded playlist is
        // expanded again, and a saved one is reloaded if under 86400000 ms (24 hours) old. Any
        // other status does nothing.
        if (clusterExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628611_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Records that the instance is being retained for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight item is saved only while a fetch runs, and onCreate treats its presence as
        // a track-info restore.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", clusterExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps repeated onStart calls from binding again before the first bind has
        // completed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START",
                    null, Audio628611.this, AudioService.class);
            serviceIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so every onStart after an onStop registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's broadcasts deliver the loaded or expanded playlist to
        // PlaylistManagerReceiver, which then updates the list and the service.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the bind completes, audioService is null, so the controls show their idle state
        // until onServiceConnected refreshes them.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (clusterExpandable && !Audio628611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is done even if the bind is still pending, so the connection is released and
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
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

        // Cached views are dropped, so the next lookups find views again after a restart.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed, and its deferred flag cleared, so a later menu build does not
        // start it.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 leaves the control bar background as it is. The text colour is always
        // passed on, and -1 there makes applyToolbarColors read the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. For a loaded or expanded playlist, the modes are read before
     * the playlist is replaced, so the new playlist carries the user's saved modes rather than
     * those stored with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlayCopied = true;
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlayCopied turns false when there is no service, or when the service holds a
                // different non-null playlist. Because && binds tighter than ||, a service with no
                // playlist still counts as copied and receives the new one below.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(cluster)) {
                    autoPlayCopied = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                // The manager hands over the playlist through a static getter, and a null result
                // leaves the current list as it is.
                Playlist loadedCluster = Audio628611_PlaylistManager.getCurrentPlaylist();
                if (loadedCluster != null) {
                    cluster = loadedCluster;
                    cluster.repeatMode = oldRepeatMode;
                    cluster.shuffleMode = oldShuffleMode;
                    updatePlaylist(cluster);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back at once, with the modes just
                    // applied to it.
                    savePlaylist();

                    if (autoPlayCopied) {
                        audioService.setPlaylist(cluster);
                        audioService.startPosition = 0;
                    }

                    refreshControls();
                    if (audioService != null &&
                            isPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build one; its
                // PLAYLIST_EXPANDED broadcast comes back to this receiver.
                expandPlaylist();
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over rule as for a load applies. The spinner stops whether or not
                // a playlist arrived.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(cluster)) {
                    autoPlayCopied = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist expandedCluster = Audio628611_PlaylistManager.getCurrentPlaylist();
                if (expandedCluster != null) {
                    cluster = expandedCluster;
                    cluster.repeatMode = oldRepeatMode;
                    cluster.shuffleMode = oldShuffleMode;
                    updatePlaylist(cluster);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlayCopied) {
                        audioService.setPlaylist(cluster);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely while the service is playing a playlist other than
            // this screen's.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
                intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a constant name, so the
                // service must always send a valid state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
                switch (playbackState) {
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);

                        stopBlink();

                        // On stop, the title is blanked unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title comes from the service, the pause button shows,
                    // and position and label return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track string. A non-empty text while
                // the service is stopped is blanked, unless the title currently shows the no-track
                // string.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                s = "";
                            }
                        }
                    }
                }
                setTrackTitle(s);
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; an error without a message
                // changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each track with the files on disk and with
     * current playback, on a worker thread. owner must be set before execute, because every step
     * reads this activity's fields through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio628611 owner = null;

        @Override
        protected void onCancelled () {
        }

        @Override
        protected Boolean doInBackground(Object... dummies) {
            boolean changed = false;
            if (owner.cluster != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.cluster.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another playlist, currentPlaylist is false, so no
                    // track counts as current in the checks below.
                    AudioItem currentItem = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = owner.cluster.size();
                    for (int i = 0; i < nItems; ++i) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // loop at the next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.cluster.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A flagged entry loses its flag when caching is disabled or
                                // its file is gone. A DOWNLOADED entry is flagged if caching is
                                // enabled and its file exists; otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    // For example, a flagged entry whose file was deleted loses
                                    // its flag and marks the pass as changed, so onPostExecute
                                    // redraws the rows.
                                    boolean good = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
                                    if (!good) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean good = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
                                    if (good) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are sent to the download queue again only when
                                // auto-download is on, and only for cacheable tracks that are not
                                // live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track marked as playing or streaming is set to STOPPED
                                    // unless it is the current track of the playlist the service
                                    // holds.
                                    if (!currentPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state leaves
                            // the entry as it is.
                            if (currentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and downloaded-file checks run; the
                    // playback states are left untouched.
                    int nItems = owner.cluster.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.cluster.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean good = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
                                    if (!good) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean good = (cacheEnabled && owner.isCacheFileAvailable(cacheItem.fileName));
                                    if (good) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.cluster != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. The rows are redrawn only if the pass changed something and
            // was not cancelled.
            if (!isCancelled()) {
                if (changed.booleanValue() && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

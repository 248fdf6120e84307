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

public class Audio628604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean defaultPlaybackFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing the key "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy. Every
     * use is guarded against null, because the activity can receive clicks and broadcasts before
     * the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheConnection connects. The download, queue and delete menu actions fall
     * back to starting AudioCacheService with an intent while this is null, and CacheSyncTask does
     * nothing useful without it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings below hold what dialog 2 shows. showTrackInfo
     * fills them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation so a visible dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. onPrepareDialog(3)
     * reads it, showTrackInfo and a cancel clear it, and it is saved under "GettingTrackInfo" so a
     * recreated activity reloads the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by differsFromLastFailedUrl; while a live stream's uri equals this value, its
     * metadata fetch is skipped and empty metadata is shown at once. It is saved and restored
     * under the key "LastBad7Html". The field is volatile, so a write made on any thread is seen
     * by the next read.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist must be built by Audio628604_PlaylistManager rather than read from
     * resources directly. It decides how onCreate gets the playlist, whether onStop saves it and
     * whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean showProgressOnRefresh;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; OK and cancel clear it, and onCreate restores it
     * so a playlist reload after recreation uses a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows and edits. After onServiceConnected it can be the very object
     * the service plays, so changes to its index or modes reach the service too.
     */
    private Playlist currentPlaylist;
    private CacheHandle cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppLabel and the share actions use it for
     * the app-name fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode and pendingItemId carry a set-as-sound request across permission dialogs
     * and the settings screen: codes 1, 2 and 3 mean ringtone, notification sound and alarm sound,
     * the item id is the playlist row, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Starting tints until applyTheme replaces them from the toolbar theme or swatch; accentColor
     * tints the playback controls and iconColor the shuffle and repeat indicators in their
     * inactive state.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound is true only while connected, bindRequested from the bindService call on.
     * onStop unbinds when either is set, so a bind that has not connected yet is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches read by the context menu and its handler; groups 1 to 4 are added and acted on only
     * when the matching flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies to the current-time label; toggled on each blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to play on start, read from the "AutoPlayTrack" intent extra; -1 means none. It is
     * consumed once, by onServiceConnected or refreshList, whichever finds both the playlist and
     * the service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen's playlist with the service once the bind completes, then consumes
     * any queued autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceReference, so get() can yield null;
            // the later steps test audioService again for that reason.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons before the playlist is reconciled,
            // so the screen shows what the service is doing right away.
            updateSeekBarAndTrackInfo();

            // If a track is paused, start blinking timer
            if (audioService != null
             && isCurrentPlaylistPlaying()
             && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist equal to ours, so its object
                // is adopted and shown; the service holds a different non-empty playlist, so
                // nothing changes and the service keeps playing its own; or the service holds
                // nothing, so ours is handed over. In both handover cases playback starts at
                // position 0 without auto resume.
                if (playing != null && playing.size() != 0) {
                    if (currentPlaylist.isSameAs(playing)) {
                        currentPlaylist = playing;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(playing);
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack wins over pendingRefresh, and both are cleared, so a later
                // reconnect does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from the stored modes, which may differ from the service's own
            // modes.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache store: the bound service is told to use "audio_cache.dat" and then to merge
     * in and delete the activity-specific "Audio628604_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio628604_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheObserver is dropped together with the binding.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time label and flips it, so the label
     * alternates between visible and invisible. It is started when playback pauses, and resetBlink
     * stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service's position and reposts itself every
     * 1000 ms while the service reports playing, so it stops on its own after a pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts, then appends
     * the item's public uri after a space, and wraps the result in R.string.listening_to.
     * Examples: artist "A", no album, year "2001" gives "T (A, 2001)"; only year "2001" gives "T
     * (2001)"; no details gives "T". An item with an empty title yields just its uri, and a null
     * item yields the bare listening_to text.
     */
    private String buildTitle(AudioItem item) {
        String titleSuffix = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasDetails = false;

                // hasDetails decides whether a bracket is added at all, so a title with no artist,
                // album or year gets no empty "()".
                if (artist != null && artist.length() > 0)
                    hasDetails = true;

                if (album != null && album.length() > 0)
                    hasDetails = true;

                if (year != null && year.length() > 0)
                    hasDetails = true;

                if (hasDetails) {
                    titleSuffix = title;
                    titleSuffix += " (";

                    if (artist != null && artist.length() > 0) {
                        titleSuffix += artist;

                        if (album != null && album.length() > 0) {
                            titleSuffix += ", ";
                            titleSuffix += album;
                        }

                        if (year != null && year.length() > 0) {
                            titleSuffix += ", ";
                            titleSuffix += year;
                        }
                    }
                    else if (album == null || album.length() <= 0) {
                        if (year != null && year.length() > 0) {
                            titleSuffix += year;
                        }
                    }
                    else {
                        titleSuffix += album;

                        if (year != null && year.length() > 0) {
                            titleSuffix += ", ";
                            titleSuffix += year;
                        }
                    }

                    titleSuffix += ")";
                }
                else {
                    titleSuffix = title;
                }

                // hasPublicUri gates the link, so only uris the item reports as public end up in
                // shared text.
                if (item.hasPublicUri()) {
                    if (titleSuffix.length() > 0)
                        titleSuffix += " ";

                    titleSuffix += item.uri;
                }
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    titleSuffix = item.uri;
            }
        }

        return getString(R.string.listening_to, titleSuffix);
    }

    /**
     * Runs the last step of set-as-sound once WRITE_SETTINGS is settled. It stores the request
     * first so the dialog callbacks and onRequestPermissionsResult can find it. Without storage
     * permission it shows a rationale dialog or asks directly; with it, it calls setAsSound at
     * once and clears the pending values.
     */
    private void saveWithPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
         != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.

                String message = getString(R.string.file_save_permission_request);

                // The rationale dialog's OK asks for the permission; Cancel, any other button and
                // a cancel all drop the pending request.
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code sent is pendingRequestCode, one of 1, 2 or
                                    // 3, which onRequestPermissionsResult maps back to a sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audio628604.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    // Note: pendingRequestCode and pendingItemId are not reset
                                    // here, they are reset in the RequestPermissionsResult callback.
                                    break;

                                default: // Handles BUTTON_NEGATIVE and also if neither
                                         // BUTTON_POSITIVE nor BUTTON_NEGATIVE was pressed
                                         // (dialog dismissed some other way)
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else {
                // Storage permission has not been granted yet. Request it directly.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestCode) {
                // A request code other than 1, 2 or 3 falls through without action, and the
                // pending values are still cleared below.
                case 1:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }  // private void saveWithPermission(int requestCode, int id)

    /**
     * Asks Audio628604_PlaylistManager to load "Audio628604_playlist.json", passing a maximum age
     * in milliseconds. onCreate passes 0 while track info is showing or pending and 86400000
     * otherwise, which is 24 hours; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.action.LOAD",
         null, this, Audio628604_PlaylistManager.class);

        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
         "Audio628604_playlist.json");
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMS);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from an item and its listener statistics and shows the dialog. The
     * work is posted to the main-thread handler, so callers on any thread can use it. Clearing
     * trackInfoTask and pendingTrackInfoItem first means a state save after this point no longer
     * records a fetch in progress.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses progress dialog 3 and drops it from the managed dialogs, so the
                    // next showDialog(3) builds it anew.
                    removeDialog(3);

                    String text;
                    String separator = System.getProperty("line.separator");

                    // Metadata that is null, or the same reference as ListenerStats.empty(), shows
                    // only the title and an empty status block.
                    if (metadata != null && metadata != ListenerStats.empty()) {
                        // A non-empty song title goes after a blank line; with title "T" and song
                        // "S" the heading reads "T", separator, separator, "S".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status is shown as online and 0 as offline; the five lines are
                        // joined with the platform line separator.
                        int statusId = (metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String status = getString(statusId);
                        String currentListeners =
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        text = status +
                                separator + currentListeners +
                                separator + peakListeners +
                                separator + maxListeners +
                                separator + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        text = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starts the new dialog scrolled to the top instead of at the position saved
                    // for an earlier one.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog copies the fields into its views on every show.
                    showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }  // void showTrackInfo(final AudioItem item, final ListenerStats metadata)

    /**
     * Tints the shuffle button: SEQUENTIAL sets the plain shuffle icon with iconColor, SHUFFLE
     * keeps the current drawable with accentColor, and any other mode falls back to the plain icon
     * and iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the
     * indicator, stores the mode and shows the toast text if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist reports that it shares the shuffle with
                // currentPlaylist, the second shuffle is skipped, so the service keeps the order
                // just made for currentPlaylist.
                boolean sameOrder = (currentPlaylist != null ?
                 audioServicePlaylist.sharesShuffleWith(currentPlaylist) : false);

                if (!sameOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name; readStoredShuffleMode reads it back with valueOf, so
                // only ShuffleMode constant names may be written here. commit writes synchronously
                // before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }  // private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)

    /**
     * Tints the repeat button: OFF uses the repeat icon with iconColor, ONE_TRACK the repeat-one
     * icon with accentColor, ALL_TRACKS the repeat icon with accentColor, and any other mode the
     * repeat icon with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }  // private void updateRepeatIndicator(Playlist.RepeatMode mode)

    /**
     * Sets the repeat mode on the service first, then on this screen's playlist, then redraws the
     * indicator, stores the enum name under "REPEAT_MODE" and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Shows a dialog with the given message and OK/Cancel buttons.
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
     DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share onClickListener, so the listener must switch on which to tell OK from
        // Cancel; onCancelListener covers back and outside touches.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * Shows pause only when the service reports playing and holds this screen's playlist, and play
     * in every other case, so the two buttons are never both visible. Each view is looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the cached copy of a file exists on disk.
    private boolean isCachedFileValid(String fileName) {
        // Short-circuits to false, with no disk access, when the cache service is unbound or the
        // name is null or empty.
        return (audioCacheService != null
         && fileName != null
         && fileName.length() > 0
         && new File(audioCacheService.getCachedFilePath(fileName)).exists());
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl.
     */
    private boolean differsFromLastFailedUrl(String uri) {
        return (uri != null && !uri.equals(lastFailedUrl));
    }

    /**
     * Opens the system screen for modifying settings, with request code 50, after the user accepts
     * the explanation. onActivityResult(50) then checks canWriteSettings and continues to
     * saveWithPermission with the stored request. Declining or cancelling drops the request.
     */
    private void requestWriteSettingsThenSave(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingItemId = id;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A "package:" uri names this app, so the settings screen opens on its
                            // own entry.
                            intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
                            startActivityForResult(intent, 50);
                            break;

                        default: // Handles BUTTON_NEGATIVE and also if neither
                                 // BUTTON_POSITIVE nor BUTTON_NEGATIVE was pressed
                                 // (dialog dismissed some other way)
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is not identical to currentPlaylist but is the same
        // playlist, the new playlist's current index is pointed at the service's current track. It
        // is found by item first, then by uri. A different playlist in the service makes this
        // return without changing anything.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlayerPlaylist = audioService.getPlaylist();

            if (currentPlayerPlaylist != null) {
                // Playlist.prepare is called before any comparison below.
                Playlist.prepare();

                // Callers assign the new playlist to currentPlaylist before calling, so this
                // compares the service's playlist with the new one.
                if (!currentPlayerPlaylist.isIdentical(currentPlaylist)) {
                    if (!currentPlayerPlaylist.isSameAs(newPlaylist))
                        return;

                    // The stored index is trusted only when it is set and its item is the track
                    // the service is on; otherwise it is looked up again. Example: index 3 holds
                    // track X while the service plays Y, so Y is searched for in newPlaylist.
                    int index = currentPlayerPlaylist.getCurrentIndex();
                    boolean update = (index == -1);

                    if (!update) {
                        AudioItem currentItemInFile = currentPlayerPlaylist.getItem(index);
                        AudioItem currentItemInPlayer = audioService.getCurrentItem();

                        if (!AudioItem.areSameTrack(currentItemInFile, currentItemInPlayer)) {
                            update = true;
                        }
                    }

                    if (update) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An invalid index, including -1 when the track is not found, leaves
                    // newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new playlist's rows show the right
                // state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached whenever the service had a playlist that matched or none at all, so the
            // service then plays from the new object starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text, and creates the shared toast on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the accent and icon colors and tints the control views. A color of -1 means the accent
     * is taken from the text color of the toolbar theme; any other value is used as the accent.
     * iconColor starts equal to the accent and is replaced by the theme's secondary text color,
     * with the accent passed along, whenever a toolbar theme is set.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, themeAttr));
            }
        }
        else {
            accentColor = color;
        }

        iconColor = accentColor;

        int appTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

        if (appTheme != 0) {
            iconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, appTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);

        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }  // private void applyTheme(int color)

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index gives
     * an item, the item is not a live stream, and for a ringtone that the device has a phone
     * radio. Each failure shows its own long toast. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;

                if (currentPlaylist.isValidIndex(index))
                    item = currentPlaylist.getItem(index);

                if (item == null) {
                    Toast.makeText(this,
                     R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
                }
                else if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                     Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM",
                     item);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER",
                     currentPlaylist.folder);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE",
                     type);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                 R.string.error_no_playlist,
                 Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
             getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
             Toast.LENGTH_LONG).show();
        }
    }  // private void setAsSound(int index, int type)

    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Marks the row as current, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. The item is looked up through the adapter, so an index outside the adapter's
     * range, or a missing service, does nothing beyond setting the index.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so this is only safe after onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
             this, audioService.getClass());

            playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updateSeekBarAndTrackInfo replace the title
            // with the service's now-playing text.
            trackTitleView = null;

            // Not bound yet: the bind is started and the screen update is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBarAndTrackInfo();
        }
    }  // private void playTrack(int index)

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState saves it and
     * other methods compare it with the no_track placeholder.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from its resource arrays through Audio628604_PlaylistManager. An empty
     * playlist carrying the name, modes and class name is handed over with setCurrentPlaylist
     * before the intent is sent. The manager is asked to save after expanding, and a
     * PLAYLIST_EXPANDED broadcast later delivers the result and hides the progress shown here.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio628604_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio628604/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.className = getClass().getName();

        Audio628604_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio628604_track_files);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio628604_track_titles);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio628604_track_descriptions);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio628604_track_types);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
         "Audio628604_playlist.json");
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position. With a playlist and a service
     * present, it consumes autoPlayTrack or pendingRefresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio628604));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean sameAsService = currentPlaylist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so this reads stopped, or paused on a different playlist.
            // Example: the service is paused on this same playlist, so nothing plays, yet
            // autoPlayTrack is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (pendingRefresh) {
            boolean sameAsService = currentPlaylist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                playTrack(0);
            }
        }
        else {
            // With no autoplay and no pending refresh, pendingRefresh is already false and nothing
            // remains to clear.
            return;
        }

        pendingRefresh = false;
    }

    private SharedPreferences getPrefs() {
        // A named file shared under that name, unlike getPreferences in restoreListPosition, which
        // is private to this activity class; shuffle and repeat modes live here.
        return this.getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readStoredRepeatMode falls back to OFF when nothing is stored, so the fallbacks below run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readStoredRepeatMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;

        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode
            // constant; setRepeatMode only ever writes mode.name().
            String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return mode;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (preferences != null) {
            String shuffleName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int currentPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1, meaning none is fully visible, stored as 0. It
     * also saves the playlist's player state name and current track. Runs in onPause and before a
     * manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == -1)
                currentPosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());

                        int trackIndex = currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar back to 0 and the time label to "0:00", looking the bar up first if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds a playlist the same as ours, whether it is playing, paused
     * or stopped; the receivers and buttons use it to tell if the service is working on this
     * screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null
         && currentPlaylist != null
         && currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 the app needs the user's grant to modify system settings, so this asks
     * Settings.System.canWrite; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu is not built yet, the
     * request is stored in showProgressOnRefresh for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressOnRefresh = false;
        }
        else {
            showProgressOnRefresh = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        showProgressOnRefresh = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist the bar is enabled and, if the track is prepared, set from its duration
     * and position, with progressUpdater scheduled while playing. Otherwise everything resets to
     * "0:00" and the no_track title, and the rows are redrawn.
     */
    private void updateSeekBarAndTrackInfo() {
        // Looked up on every call because onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing was set, or
                    // the no_track placeholder is showing, so a title set by a broadcast, such as
                    // an error message, stays.
                    if (trackTitleView == null
                     || statusText == null
                     || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 from the service means no position or duration is known; those cases show
                    // 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeks only for user drags, and only while the service holds this playlist;
                // programmatic setProgress calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(position);

                                setCurrentTime(TimeFormat.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }  // private void updateSeekBarAndTrackInfo()

    /**
     * Hands currentPlaylist to the manager with setCurrentPlaylist before the SAVE intent, because
     * the intent carries only the file name.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.action.SAVE",
         null, this, Audio628604_PlaylistManager.class);

        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME",
         "Audio628604_playlist.json");
        Audio628604_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time label visible; nothing happens before the label has been
     * looked up.
     */
    private void resetBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names its action, 6 info and 1 to 4 the sound and
     * share actions, and its item id is the row index, which onContextItemSelected reads back with
     * getItemId. Nothing is shown for a missing playlist or an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone appears only on devices with a phone radio, matching the check in setAsSound.
        if (ringtoneEnabled && hasPhoneRadio())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, also read by the click handlers after each play action.
        return getString(R.string.Audio628604_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen opened by
        // requestWriteSettingsThenSave. If the permission was granted and a request is pending,
        // the chain continues with the storage permission step; otherwise the pending request is
        // dropped. The superclass is called for every request code.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        saveWithPermission(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }  // public void onActivityResult(int requestCode, int resultCode, Intent data)

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause send intents to the service, next and previous
     * go through the service only when it holds this playlist, and otherwise they just move this
     * screen's index and redraw the rows. Shuffle toggles between two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's playlist to the service and plays its current
                        // index, or index 0 without a playlist, with player type 0.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                         this, audioService.getClass());

                        int index = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

                        playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);

                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }

                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (currentPlaylist != null) {
                        // Without the service on this playlist, only the highlighted row moves;
                        // nothing starts playing.
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass()));
                    }
                    else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                    Playlist.ShuffleMode newMode;
                    String shuffleText;

                    // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleText = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleText = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(newMode, shuffleText);
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                    Playlist.RepeatMode newRepeatMode;
                    String repeatText;

                    // Example: stored OFF becomes ONE_TRACK with the "repeating current song"
                    // toast; ALL_TRACKS becomes OFF.
                    switch (repeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatText = getString(R.string.repeating_current_song);
                            break;

                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatText = getString(R.string.repeating_all_songs);
                            break;

                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            repeatText = getString(R.string.repeat_is_off);
                            break;

                        default:
                            // A mode outside the three known ones leaves everything unchanged.
                            return;
                    }

                    setRepeatMode(newRepeatMode, repeatText);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateContextMenu; -1 marks an item without a
        // row, which goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure settings may be written, opening the settings screen
            // when not, and then go through saveWithPermission for the storage permission before
            // the sound is set.
            case 1:  // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsThenSave(1, index);
                    }
                }

                break;
            case 2:  // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsThenSave(2, index);
                    }
                }

                break;
            case 3:  // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsThenSave(3, index);
                    }
                }

                break;
            // Shares buildTitle's text for the row, falling back to the app-name text when it is
            // empty; a missing item or playlist shows an error toast and nothing is sent.
            case 4:  // Share
                if (shareEnabled) {
                    Intent intent = null;
                    String text;
                    String message;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);

                        if (audioItem != null) {
                            text = buildTitle(audioItem);

                            if (text.length() == 0) {
                                message = getString(R.string.listening_to, AppLabel.getName(this, appNameResId));
                            }
                            else {
                                message = text;
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            // Download and play: a PLAY intent for this row, with playlist id, manager prefix,
            // title and a PendingIntent that reloads the playlist file, is wrapped in a
            // PendingIntent. The cache service fires it after downloading. A bound cache service
            // takes the job directly; otherwise a DOWNLOAD intent with autoplay on starts the
            // service. Live streams and items that are not cacheable are skipped.
            case 11:  // Download and play
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, keeping the
                        // playback and load PendingIntents separate.
                        int downloaderRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playbackIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY",
                            null, this, AudioService.class);

                        playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
                        playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio628604_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", title);
                        }

                        Intent loadIntent =
                            Audio628604_PlaylistManager.createLoadIntent(this, "Audio628604_playlist.json");

                        playbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent downloadPendingIntent = PendingIntent.getService
                            (this, downloaderRequestCode, playbackIntent, 0);

                        if (downloadPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, downloadPendingIntent);
                            }
                            else {
                                Intent downloadIntent =
                                    new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT",
                                    downloadPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queue download without playing: a bound cache service enqueues the uri, otherwise a
            // DOWNLOAD intent is sent with autoplay off.
            case 12:  // Queue download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }

                break;
            // Cancel works only while the cache service is bound; there is no intent fallback.
            case 13:  // Cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case 14:  // Play track
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:  // Pause track
                // Pause and stop reset startPosition and auto resume so the service does not
                // resume the track on its own afterwards.
                if (audioService != null && currentPlaylist != null) {
                    // Pause, and stop below, only act when the service holds this playlist and the
                    // row is its current track.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            case 17:  // Stop track
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;

            // Reset goes back to the start. For the service's current track it also seeks to 0; in
            // both branches the cached byte count for the row's uri is zeroed when the cache
            // service is bound. Rows are redrawn only if something was reset.
            case 18:  // Reset track
                if (audioService != null && currentPlaylist != null) {
                    boolean success = false;

                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                     && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemBytes(currentPlaylist.getUri(index), 0);

                        success = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemBytes(currentPlaylist.getUri(index), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached copy of the row's file, through the bound cache service or, when
            // unbound, with a DELETE intent.
            case 19:  // Delete track
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent =
                                new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the
            // fetch for pendingTrackInfoItem.
            case 6:  // Track info
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);

                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the selection as handled, even when a disabled flag or a
        // missing playlist made it do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628604_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated root keep the id from its own
            // layout instead of taking the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);

            View controlsView = musicControlsStub.inflate();

            if (controlsView == null) {
                // A null inflation hides the stub so no empty space is left.
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name's resource id is picked once and kept while this instance lives.
        if (appNameResId == -1)
            appNameResId = AppLabel.getNameResId(this);

        boolean pendingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including "LastBad7Html" and
            // "GettingTrackInfo".
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            showProgressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Checking the manager first keeps a recreated activity from starting a second load while
        // one is running; the running one still broadcasts its result to the receiver registered
        // in onStart.
        if (!Audio628604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio628604_track_types,
                    R.array.Audio628604_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A zero max age is requested while track info was showing or being fetched;
                // otherwise 86400000 ms, which is 24 hours.
                startPlaylistLoad((showingTrackInfo || pendingTrackInfo ? 0L : 86400000L));
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio628604/playlist_2";
                builder = builder.fromResources(this, R.array.Audio628604_track_files,
                        R.array.Audio628604_track_titles, R.array.Audio628604_track_descriptions,
                        R.array.Audio628604_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.className = getClass().getName();
                // A playlist built from resources is shown at once; since audioService is still
                // null here, refreshList leaves any autoplay for onServiceConnected.
                currentPlaylist = builder.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the restored values
            // stay.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio628604_track_types,
                        R.array.Audio628604_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio628604_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme derive colors from the toolbar theme; onToolbarSwatchReady may apply
        // them again with the swatch's text color.
        applyTheme(-1);
    }  // public void onCreate(Bundle savedInstanceState)

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled and cleared; with no task the dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgressOnRefresh)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }  // public boolean onCreateOptionsMenu(Menu menu)

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        String text;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();

                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    selected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    selected = false;
                }

                break;
            case R.id.share:
                text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    // The now-playing text is used unless it is empty or the no_track placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasPublicUri()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildTitle(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;

            default:
                selected = false;
        }

        // The superclass sees only items not handled here, which include both shuffle items.
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (view != null) {
                    String text;

                    // An empty title falls back to the track_has_no_title text instead of a blank
                    // heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);

                    view.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would not reach trackInfoScrollY.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }  // if (scrollView != null)
                    }  // if (view != null)
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // For live streams, metadata is fetched unless the uri equals lastFailedUrl, in which
            // case empty metadata is shown at once. Assets are read through an asset file
            // descriptor, and other items are fetched by uri.
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataInfoListener listener = new MetadataInfoListener(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        // The task is stored before it runs so a cancel of dialog 3 can stop it.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A uri that matches lastFailedUrl skips the network and shows the dialog with
                    // empty metadata.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                AssetInfoListener listener = new AssetInfoListener(this, item);

                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        String playlistFolder = currentPlaylist.folder;
                        String assetPath;

                        // A non-empty playlist folder is prefixed; folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3", and an empty folder opens "a.mp3". currentPlaylist
                        // must be non-null here.
                        if (playlistFolder != null && !"".equals(playlistFolder))
                            assetPath = playlistFolder + "/" + fileName;
                        else
                            assetPath = fileName;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the fetch state is cleared and
                        // Audio628604_TrackInfoRunnable is posted for the item instead.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                            handler.post(new Audio628604_TrackInfoRunnable(this, item));
                    }

                    return;
                }

                // Items that are neither live streams nor assets are read by uri.
                UrlLoadTask task = new UrlLoadTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }  // protected void onPrepareDialog(int id, Dialog dialog)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio628604_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", showProgressOnRefresh);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START",
                    null, Audio628604.this, AudioService.class);
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastReceiverFilter =
                    new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");

            broadcastReceiverFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastReceiverFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
            broadcastReceiverFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
            broadcastReceiverFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
            broadcastReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // The receivers are registered with LocalBroadcastManager, so they hear only
            // broadcasts sent through it within this app.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastReceiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarAndTrackInfo();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio628604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        // Clearing these makes the next updates look the views up again after the activity
        // restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }  // public void onStop()

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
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
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Answers the playlist manager. A loaded playlist replaces currentPlaylist with the stored
     * modes applied, is synced with the service, shown, and saved again. A missing saved playlist
     * triggers an expansion. An expanded playlist is adopted the same way without saving, and the
     * refresh progress is hidden.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_LOADED"
             .equals(action)) {
                // Worked out before currentPlaylist is replaced, because it asks whether the
                // service had no playlist or had the old one; only then is the new playlist forced
                // into the service.
                boolean updateService = (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSameAs(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio628604_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    savePlaylistToDisk();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndTrackInfo();

                    // As in onServiceConnected, a paused track in this playlist starts the
                    // blinking time label.
                    if (audioService != null
                     && isCurrentPlaylistPlaying()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
             .equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                startExpandPlaylist();
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
             .equals(action)) {
                boolean updateService = (audioService != null
                 && (audioService.getPlaylist() == null
                 || audioService.getPlaylist().isSameAs(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist newPlaylist = Audio628604_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when no playlist came back, so the progress indicator never stays
                // on.
                hideRefreshProgress();
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.PLAYLIST_SAVED"
             .equals(action)) {
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628604.PlaylistManager.broadcast.ERROR"
             .equals(action)) {
                String statusName = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so sender and enum must agree on names. A
                    // null extra is skipped above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }  // public class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
                intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name, so it must name an AudioService.PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless the no_track placeholder is showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Preparing shows the new track's title and the pause button and puts the time
                    // back to zero before the track is ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        updateSeekBarAndTrackInfo();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's state marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. While stopped with a real title
                // showing, the title is blanked instead, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                 && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                 && statusText != null
                 && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");

                // The service's error message takes the title slot; a null message leaves the
                // title alone.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }  // public class AudioServiceReceiver

    /**
     * Reconciles the cache service's entries with the files on disk and with playback, off the
     * main thread, for every row of currentPlaylist. activity must be set before execute. A true
     * result makes onPostExecute redraw the rows, unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628604 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item stands for the current track when another playlist is playing,
                    // so no row matches it in isSameTrack.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.currentPlaylist.size();

                    // The cancel check in the loop condition lets onStop's cancel end the scan at
                    // the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A flagged item keeps its flag only when the cache is enabled
                                // (CacheSettings.isCacheEnabled()) and its cached file exists. A
                                // DOWNLOADED item gets flagged under the same test, and otherwise
                                // drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state comes from cacheItem, fetched at the start of this
                                // row, which is the entry as read before the flag and state
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, a QUEUED row is enqueued again if it is
                                // cacheable and not a live stream.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                 && (!playing || !same)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row is set to STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves it as is.
                            if (playing && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }  // if (item != null)
                    }  // for (int i = 0; i < count && !isCancelled(); i++)
                }  // if (activity.audioService != null)
                else {
                    // Without a service only the on-disk checks run; playback states stay as they
                    // are.
                    int count = activity.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }  // if (item != null)
                    }  // for (int i = 0; i < count && !isCancelled(); i++)
                }
            }  // if (activity.currentPlaylist != null && activity.audioCacheService != null)
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed in the test below.
            Boolean changedResult = (Boolean) result;

            if (!isCancelled() && changedResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }  // final class CacheSyncTask extends AsyncTask
}

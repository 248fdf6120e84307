/*
 * Presents a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound audio service that shares one Playlist object with
 * this screen. The list is either built at once from resource arrays or, when expandable, loaded
 * or expanded by a playlist manager service that hands the result back through a static holder and
 * a local broadcast. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both and saves an expandable list. Service broadcasts drive the
 * seek bar, time labels, title and play or pause buttons, while a one-second runnable advances the
 * seek bar during playback. Row context menus open a track-info dialog, set a track as ringtone,
 * notification or alarm sound after the write-settings and storage permission steps, share text,
 * or control cache downloads.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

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

import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.CacheItem.CacheState;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.AdvanceReason;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.ExpandMode;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.PlaylistBuilder;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.RepeatMode;
import com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Control button clicks arrive through onClick, row taps through onItemClick and row long-presses
 * through onCreateContextMenu; the adapter built in setupList is given this activity for those
 * callbacks.
 */
public class Audio628608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppLabel once, and the share paths use it
     * to name the app when there is no track text.
     */
    int appNameResId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a background reconcile does not keep running for a
     * stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * pendingRequestCode and pendingItemId carry a ringtone, notification or alarm request (codes
     * 1 to 3, plus the row position) across the write-settings screen and the runtime storage
     * prompt; -1 in either means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused by showToast, so a new message replaces the text of the
     * one on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors start at a fixed value and are replaced by applyColors, which onCreate calls
     * with -1 and onToolbarSwatchReady calls with the toolbar's inverse color; the icon updaters
     * tint active states with primaryColor and inactive ones with secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound is set only by the connection callback, while bindRequested marks that
     * bindService was called; onStart checks both so a bind already in flight is not repeated, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags decide which rows onCreateContextMenu adds and are checked again in
     * onContextItemSelected before acting; shareInMenu instead keeps or removes the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Flipped on every blinkTimer tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in
     * instance state and compared with the no_track string to tell a real title from the empty
     * state.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted by the track-info code run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them, onPrepareDialog
     * copies them into the view, and onSaveInstanceState with onCreate carry them across
     * recreation so an open dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open; both its OK button and a cancel reset it, and onCreate passes a
     * zero max age to the list load while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched for progress dialog 3; onContextItemSelected sets
     * it, onPrepareDialog reads it, showTrackInfo and cancels clear it, and it is saved as a
     * parcelable so a fetch in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for dialog 3, kept so the dialog's cancel listener and
     * onDestroy can cancel it.
     */
    InfoTask infoTask;
    /**
     * Declared volatile so a value written on another thread is seen by the main thread without
     * locking; it is saved and restored under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * cacheService and cacheBound are set by cacheConnection; the cache actions below use
     * cacheService directly when present and otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheHandle cacheHandle;
    private boolean cacheBound;
    /**
     * Result of Playlist.isExpandable on the track arrays; it picks the load path in onCreate,
     * makes onRestart reload, and makes onStop save the list to file.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit track was asked for, the first track plays once list and service
     * are both ready; onCreate starts it as false.
     */
    private boolean autoPlayFirst;
    /**
     * The timer's runnable toggles the current-time label on each tick; it is started when
     * playback is paused on this list and stopped by stopBlink, which also leaves the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTime, so it may still be null on early
            // ticks.
            if (Audio628608.this.currentTimeView != null) {
                Audio628608.this.currentTimeView.setVisibility(Audio628608.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio628608.this.blinkVisible = !Audio628608.this.blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once per run, shows it on the seek bar and time label, and
     * reposts itself only while the service reports playing; once playback stops the chain ends,
     * and refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio628608.this.audioService != null) {
                if (Audio628608.this.seekBar != null) {
                    int pos = Audio628608.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows 0:00 instead
                    // of a formatted -1.
                    if (pos != -1) {
                        Audio628608.this.seekBar.setProgress(pos);
                        Audio628608.this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        Audio628608.this.seekBar.setProgress(pos);
                        Audio628608.this.setCurrentTime("0:00");
                    }
                    if (Audio628608.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread after
                        // 1000 ms, giving one refresh per second.
                        Audio628608.this.seekBar.postDelayed(Audio628608.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
            }
        }
    };
    /**
     * Set true when the activity hands over a non-configuration instance and false again on each
     * pause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 meaning none; whichever of the
     * service connection or setupList sees both list and service first plays it and resets it to
     * -1, so it plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action; startRefresh and stopRefresh expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh started before the menu existed, so onCreateOptionsMenu can start it once
     * refreshItem is known; it is also saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * True when the refresh item should stay in the menu, which onCreate sets for an expandable
     * list.
     */
    private boolean needRefreshAction;
    /**
     * On connect the service's playlist is reconciled with this one, a pending autoplay is
     * honoured, and the UI and mode icons are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through a reference held by the binder; the null checks that
            // follow cover a reference that yields nothing.
            Audio628608.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio628608.this.serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so it first reflects whatever
            // list the service already holds.
            Audio628608.this.refreshPlaybackUi();

            if (Audio628608.this.audioService != null) {
                // A service paused on this same list brings back the blinking time label after a
                // rebind.
                if (Audio628608.this.isPlayingThisPlaylist() && Audio628608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                    Audio628608.this.blinkTimer != null) {
                            Audio628608.this.blinkTimer.start();
                }
            }
            if (Audio628608.this.playlist != null && Audio628608.this.audioService != null) {
                Playlist servicePlaylist = Audio628608.this.audioService.getPlaylist();
                // A service holding no list or an empty one is given this list with start position
                // 0 and auto-resume off, so the next play starts at the beginning of a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio628608.this.audioService.setPlaylist(Audio628608.this.playlist);
                    Audio628608.this.audioService.startPosition = 0;
                    Audio628608.this.audioService.setAutoResume(false);
                } else if (Audio628608.this.playlist.isSameAs(servicePlaylist)) {
                    Audio628608.this.playlist = servicePlaylist;
                    Audio628608.this.audioService.startPosition = 0;
                    Audio628608.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio628608.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over autoPlayFirst; both flags are
                // cleared so a later reconnect does not replay.
                if (Audio628608.this.autoPlayTrack >= 0) {
                    Audio628608.this.playTrack(Audio628608.this.autoPlayTrack);
                    Audio628608.this.autoPlayTrack = -1;
                    Audio628608.this.autoPlayFirst = false;
                } else if (Audio628608.this.autoPlayFirst) {
                    Audio628608.this.playTrack(0);
                    Audio628608.this.autoPlayFirst = false;
                }
            }
            // The icons are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            Audio628608.this.updateShuffleIcon(Audio628608.this.getShuffleMode());
            Audio628608.this.updateRepeatIcon(Audio628608.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            Audio628608.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is told which cache file is current, then entries from
            // the activity-specific file are merged into it and that file is deleted.
            Audio628608.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio628608.this.cacheBound = true;
            Audio628608.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio628608.this.cacheService.mergeAndDelete("Audio628608_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio628608.this.cacheBound = false;
            // The handle belongs to the connection, so it is dropped when the service goes away.
            Audio628608.this.cacheHandle = null;
        }
    };

    /**
     * Builds the share or now-playing text for an item. For example, title "T", album "A", no
     * artist and year "Y" gives "T (A, Y)". Only an artist gives "T (Ar)". No title falls back to
     * the URL, and in that case hasPublicUri is not consulted. A null item still yields the
     * listening_to text, formatted with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        // nowPlaying stays empty when the item is null or has neither title nor URL, and the
        // listening_to format is then filled with that empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses hold the present fields in album, artist, year order joined by
                // ", ": album "A" with artist "B" gives "T (A, B)", and all three give "T (A, B,
                // Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                // A public URI is appended after a space, so title "T" with URI u gives "T u"; an
                // item without a public URI keeps the URI out of the text.
                if (item.hasPublicUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }
        // Every path, including a null item, ends in the localized listening_to format with the
        // built text as its single argument.
        return getString(R.string.listening_to,
                new Object[]{nowPlaying});
    }

    /**
     * Saves the request first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can resume it. Request codes 1, 2 and 3 map to the RingtoneManager types
     * RINGTONE, NOTIFICATION and ALARM, the only values getSoundTypeName accepts.
     */
    private void saveWithPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // Storage write permission decides the path: without it a rationale dialog or the system
        // prompt follows, and with it the sound is applied at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true when the user denied the request before without choosing
            // not to be asked again, so an explanation comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button, any
                        // other choice or a cancel drops the pending request so a later result
                        // cannot apply it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio628608.this.pendingRequestCode = -1;
                                Audio628608.this.pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audio628608.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio628608.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio628608.this.pendingRequestCode = -1;
                                Audio628608.this.pendingItemId = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628608.this.pendingRequestCode = -1;
                        Audio628608.this.pendingItemId = -1;
                    }
                });
            } else {
                // No explanation is due, so the system prompt is shown directly with the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // With permission already held, codes 1 to 3 map to their RingtoneManager type; any
            // other code does nothing, and the pending pair is cleared either way.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     * Callers pass 86400000, which is 24 hours, or 0 while a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.action.LOAD",
                null, this, Audio628608_PlaylistManager.class);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628608_playlist.json");
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called with the stats for an item, including ListenerStats.empty() when no fetch is made; it
     * clears the pending fetch at once and posts the dialog work to the handler so dialogs change
     * on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.pendingItem = null;
        this.infoTask = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removing dialog 3 dismisses the progress dialog and discards it, so the next
                    // showDialog(3) builds and prepares a fresh one.
                    Audio628608.this.removeDialog(3);
                    String details = "";
                    // The empty stats object is compared by identity, so only real fetched stats
                    // add the status and listener lines.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A stream that reports a song title adds it after a blank line: title
                        // "Radio" and song "S" give "Radio", two line separators, then "S".
                        if (stats.getSongTitle().length() > 0) {
                            Audio628608.this.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            Audio628608.this.trackInfoTitle = item.title;
                        }
                        // The details block holds one line each for online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // platform line separator; any non-zero status counts as online.
                        details = Audio628608.this.getString(stats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                                Audio628608.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.uniqueListeners)) + newline +
                                Audio628608.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners)) + newline +
                                Audio628608.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners)) + newline +
                                Audio628608.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(stats.bitrate));
                    } else {
                        Audio628608.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows, and
                    // the scroll offset is reset so the dialog opens at the top.
                    Audio628608.this.trackInfoShoutcast = details;
                    Audio628608.this.trackInfoArtist = "";
                    Audio628608.this.trackInfoAlbum = "";
                    Audio628608.this.trackInfoYear = "";
                    Audio628608.this.trackInfoDescription = item.description;
                    Audio628608.this.trackInfoScrollY = 0;
                    Audio628608.this.showingTrackInfo = true;
                    Audio628608.this.showDialog(2);
                    differsFromLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL restores the
     * shuffle drawable tinted secondaryColor, and any other mode does the same and returns early.
     * Without the icon in the layout nothing happens.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        int color;
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE: {
                color = this.primaryColor;
                break;
            }
            case SEQUENTIAL: {
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.secondaryColor;
                break;
            }
            default: {
                shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when it is not the
     * same playlist, by sharesShuffleWith, so a shared list is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesShuffleWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        // The mode is persisted as its enum name under PLAYLIST_MODE, which getSavedShuffleMode
        // reads back, so the choice survives restarts; commit writes it synchronously before the
        // toast.
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven calls pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both ending tinted primaryColor; OFF and any other mode use the plain drawable tinted
     * secondaryColor. The colorPrimary filter set for ALL_TRACKS is replaced by the final
     * setColorFilter call.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        int color;
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }
        switch (mode) {
            case ONE_TRACK: {
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            }
            case ALL_TRACKS: {
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            }
            case OFF: {
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            }
            default: {
                repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter whatever list it holds,
     * and the local list field is set directly; the mode is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; a back press or
     * outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playback only counts when the service holds this same list, so another list playing still
     * shows the play button here; once both views exist, exactly one of play and pause is visible.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && this.isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file with this name exists on disk.
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty, so callers treat
        // unknown files as missing.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * lastFailedUrl holds the URL of the last stream whose statistics fetch failed. Only that URL, and
     * null, count as not new.
     */
    private boolean differsFromLastFailedUrl(String url) {
        // For example, with lastFailedUrl "x", "y" gives true and "x" gives false; with
        // lastFailedUrl null, any non-null URL gives true.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Used when a sound type is chosen but the app may not change system settings: a dialog
     * explains, then the system write-settings screen for this package opens with request code 50,
     * which onActivityResult matches to resume saveWithPermission.
     */
    private void requestWriteSettings(final int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the positive button keeps the pending pair; the negative button, any other
                // choice and a cancel all clear it.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
                        Audio628608.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio628608.this.pendingRequestCode = -1;
                        Audio628608.this.pendingItemId = -1;
                        break;
                    }
                    default: {
                        Audio628608.this.pendingRequestCode = -1;
                        Audio628608.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio628608.this.pendingRequestCode = -1;
                Audio628608.this.pendingItemId = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it holds the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service is unbound or the new list is null.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When isIdentical holds between the service's list and this activity's list, only
                // the player state is copied. A different list that is not the same as the new one
                // leaves the service untouched, and a same list has the current track carried
                // over.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the track the
                    // service is on; otherwise the current item is looked up in the new list,
                    // first as an item and then by URI. A track at index 4 that moved to index 2
                    // in the reload is found at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed lookup fails isValidIndex, leaving the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show the right play
                // or pause mark.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // startPosition is reset to 0 together with every setPlaylist call in this class; keep
            // the pair together.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means use the theme: the toolbar theme's text color becomes primaryColor, and if that
     * theme attribute is missing primaryColor keeps its previous value. Any other value is used as
     * primaryColor directly.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int resId;
            if ((resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme)) != 0) {
                this.primaryColor = color = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, resId));
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor defaults to primaryColor and is replaced by the toolbar theme's secondary
        // text color when that theme exists, with primaryColor passed in as the base.
        this.secondaryColor = this.primaryColor;
        int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, resId), this.primaryColor);
        }
        // Play, pause, prev, next, title and both time labels take primaryColor; the shuffle and
        // repeat indicators take secondaryColor, the tint the icon updaters give inactive modes.
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and for a ringtone a phone-capable device. Each failure shows a long toast and stops.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Audio628608.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isMobileNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The copy and registration happen in SetRingtoneService, which receives the
                    // item, the playlist folder and the RingtoneManager type; this method only
                    // validates and starts it, and its outcome is broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look their label up once and cache it; a missing label makes the call do
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Sets the local current index first so the service receives the list already pointing at the
     * chosen track, then starts the service with the play action and the index. Nothing is handed
     * over when the adapter yields no item for the index or the service is not bound yet.
     */
    private void playTrack(int index) {
        Object item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // startService is used besides the binding, so playback keeps going when the activity
            // unbinds in onStop.
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            startIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
            this.startService(startIntent);
            // Dropping the cached title view makes the next setTrackTitle find it again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // A missing binding is requested here; once bound,
                // the connection refreshes the UI.
                this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; anything else throws
     * IllegalArgumentException, so request codes 1 to 3 must be mapped first.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when no title view exists, so the text still survives in instance
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The manager gets an empty playlist shell carrying name, modes and class name through
     * setCurrentPlaylist. The intent carries only the resource array ids and the file name.
     * SAVE_AFTER_EXPANDING writes the result to the same file that startPlaylistLoad reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio628608_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = "Audio628608/playlist_3";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio628608_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628608_track_files);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628608_track_titles);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628608_track_descriptions);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628608_track_types);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628608_playlist.json");
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress shows until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, which both call stopRefresh.
        this.startRefresh();
    }

    /**
     * Builds the adapter on the first call and otherwise swaps its list, then restores the scroll
     * position and, when both list and service exist, handles a pending autoplay.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio628608));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list;
                // a service that is playing, or paused on this list, is left alone. The flags are
                // cleared either way, so a skipped autoplay is not retried.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayFirst = false;
            } else if (this.autoPlayFirst) {
                boolean isServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * A fixed preferences file holds the shuffle and repeat modes, while getPreferences, used for
     * the list position, is a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because the saved value falls back to OFF, the playlist and service fallbacks below apply
     * only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat, the saved value falls back to SEQUENTIAL, so the playlist and service are
     * consulted only without a preferences object.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            // Enum.valueOf accepts only an exact constant name, so a stored value naming no
            // RepeatMode throws IllegalArgumentException.
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example one row taller than the list, and 0 is
            // stored instead; with a list present its player state name and current index are
            // stored beside it.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefEdit = settings.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        prefEdit.putString("playerState", this.playlist.playerState.name());
                        prefEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    /**
     * Compares lists, not playback: it is true while the service holds the same list even when
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * From API 23 changing system settings needs a separate grant checked by
     * Settings.System.canWrite; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean hasWritePermission;
        if (Build.VERSION.SDK_INT >= 23) {
            hasWritePermission = Settings.System.canWrite(this);
        } else {
            hasWritePermission = true;
        }
        return hasWritePermission;
    }

    /**
     * Only devices without telephony return false. A
     * missing manager counts as a phone.
     */
    private boolean isMobileNetwork() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Read-only media reports a different state, so only writable mounted storage passes.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is remembered in progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        this.progressWhenReady = deferred;
    }

    /**
     * Also clears any deferred start, so a menu built later does not show progress.
     */
    private void stopRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up on each call because onStop clears it; without a seek bar in the
     * layout nothing is refreshed.
     */
    private void refreshPlaybackUi() {
        boolean controlsVisible;
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The controls are live only while the service holds this list; otherwise the else branch
        // resets everything to the no-track state.
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            controlsVisible = true;
        } else {
            controlsVisible = false;
        }
        if (controlsVisible) {
            this.seekBar.setEnabled(true);
            // An unprepared player has no duration yet, so only the progress is reset and the
            // maximum is left as it was.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced with the service's text only when no title is shown yet,
                // so a newer text set by a broadcast is not overwritten.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getCurrentPosition();
                String posString;
                if (pos != -1) {
                    this.seekBar.setProgress(pos);
                    posString = TimeFormat.format(pos);
                } else {
                    this.seekBar.setProgress(0);
                    posString = "0:00";
                }
                this.setCurrentTime(posString);
                // Duration uses the same -1 convention as position, so an unknown length shows
                // 0:00.
                int len = this.audioService.getDuration();
                String duration;
                if (len != -1) {
                    duration = TimeFormat.format(len);
                } else {
                    duration = "0:00";
                }
                this.setTotalTime(duration);
                if (this.audioService.isPlaying()) {
                    // Restarts the once-per-second updater, which stops itself whenever playback
                    // is not running.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. A user drag seeks only while the service
            // holds this list, but the time label follows the thumb in either case; progress set
            // by code is ignored through fromUser.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio628608.this.audioService != null) {
                        if (Audio628608.this.isPlayingThisPlaylist()) {
                            Audio628608.this.audioService.seekTo(progress);
                        }
                        Audio628608.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's current playing flag.
            this.updatePlayButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            // The list is redrawn so rows no longer show playback marks.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list goes through the manager's static holder before the SAVE intent is sent, since the
     * intent carries only the file name; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.action.SAVE",
                null, this, Audio628608_PlaylistManager.class);
        saveIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628608_playlist.json");
        Audio628608_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stopping the timer can leave the label hidden mid-blink, so it is forced visible; without a
     * looked-up label nothing is done.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio628608.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids are action codes for onContextItemSelected (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id is the row position, so the handler needs no other lookup.
     * An out-of-range row gets no items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with telephony, matching the check
                // setAsSound makes.
                if (this.ringtoneEnabled && this.isMobileNetwork()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio628608_activity_title);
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
        // The static checker decides whether the up-navigation target can be reached.
        return Audio628608.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestWriteSettings used for the system screen. With the grant now
        // present and a request pending, it resumes through saveWithPermission, which still checks
        // storage permission; without the grant the pending pair is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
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
            switch (view.getId()) {
                // Play hands this list to the service and starts it at the list's current index,
                // or 0 without a list; it needs the bound service, so a click before binding does
                // nothing.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                        int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        startIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                        this.startService(startIntent);
                        Audio628608.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // With the service holding this list, prev and next go through the service;
                    // otherwise only the local cursor moves and the list is redrawn to show the
                    // new current row, without starting playback.
                    if (this.isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this,
                                this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The button toggles between the two shuffle modes, starting from the saved
                    // mode.
                    if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    RepeatMode curMode = this.getRepeatMode();
                    // Each click advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (curMode) {
                        case OFF: {
                            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the row position set in onCreateContextMenu; -1 marks an item that
        // is not a row action and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts
            // the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Each sound type is rechecked against its flag, then goes through the
                // write-settings grant and then the storage grant, with the request code naming
                // the type.
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.saveWithPermission(1, position);
                    break;
                }
                this.requestWriteSettings(1, position);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.saveWithPermission(2, position);
                    break;
                }
                this.requestWriteSettings(2, position);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.saveWithPermission(3, position);
                    break;
                }
                this.requestWriteSettings(3, position);
                break;
            }
            case 4: {
                if (!this.shareEnabled) break;
                // Share sends the item's now-playing text as plain text in an ACTION_SEND intent;
                // a missing item or list shows an error toast and sends nothing.
                intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = this.getNowPlayingText(audioItem);
                        String text = nowPlaying.length() != 0 ? nowPlaying : this.getString(R.string.listening_to,
                                new Object[]{AppLabel.getName(this, this.appNameResId)});
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
                break;
            }
            // Group 11 downloads the track and asks the audio service to play it when done,
            // through a PendingIntent. Live or uncacheable items are skipped.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                // Two fresh request codes keep the callback and load PendingIntents from matching
                // earlier ones, since the platform reuses a PendingIntent whose request code and
                // intent match.
                int downloadId = RequestCodes.next();
                Playlist activePlaylist = this.playlist;
                String title = audioItem.title;
                Intent callbackIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY",
                        null, this, AudioService.class);
                callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", position);
                callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                if (activePlaylist != null) {
                    callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID",
                            activePlaylist.id);
                }
                callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio628608_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", title);
                }
                // The callback carries, as a further PendingIntent, a load intent for the same
                // playlist file, alongside the list id, the manager's action prefix and the title
                // when present.
                Intent loadIntent = Audio628608_PlaylistManager.createLoadIntent(this,
                        "Audio628608_playlist.json");
                callbackIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, downloadId,
                        callbackIntent, 0);
                if (pendingIntent != null) {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true and the callback is sent to AudioCacheService.
                    if (this.cacheService != null) {
                        this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        this.startService(downloadIntent);
                    }
                    Audio628608.getEventName();
                    this.getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12: {
                // Group 12 queues a download without playback, using the same cacheable and
                // not-live checks as group 11.
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(audioItem.uri);
                    break;
                }
                intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
                this.startService(intent);
                break;
            }
            case 13: {
                // Group 13 cancels a download only through a bound cache service; there is no
                // intent path here.
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                this.playTrack(position);
                Audio628608.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Groups 16 and 17 pause or stop only when the service is playing this list and
                // the row is current.
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))
                    break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                intent = new Intent(this.audioService.getPauseAction(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(position))
                    break;
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            // Group 18 rewinds. If this list is in the service and the row is current, playback
            // seeks to 0 and the cached bytes for the URL are reset. Otherwise only the cache
            // bytes are reset, and only when the cache service is bound. The list is redrawn
            // whenever something changed.
            case 18: {
                boolean changed = false;
                if (this.audioService == null || this.playlist == null) break;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    changed = true;
                }
                if (changed) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemBytes(this.playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemBytes(this.playlist.getUri(position), 0);
                    changed = true;
                }
                if (!changed) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) break;
                adapter.notifyDataSetChanged();
                break;
            }
            // Group 19 deletes the cached file, directly when the cache service is bound and
            // otherwise by a DELETE intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(audioItem.uri);
                    break;
                }
                intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                break;
            }
            // Unknown groups go to the superclass; every handled group returns true, even when a
            // check made it do nothing.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched here, before onStart registers the receivers with
        // it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio628608_activity_title);
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; a failed inflate hides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id its own layout declares.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip measuring itself again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppLabel.getNameResId(this);
        }
        boolean isGettingTrackInfo = false;
        // Restores the track-info dialog state, the status text, the refresh flags and
        // expandability written by onSaveInstanceState, whose keys must match these; a pending
        // fetch item marks isGettingTrackInfo.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isGettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the launch intent asked for no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is not already loading, isExpandable decides the path. An expandable list
        // is loaded asynchronously and the refresh action is shown. Otherwise the list is built at
        // once from the resource arrays.
        if (!Audio628608_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628608_track_types, R.array.Audio628608_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored or pending track-info dialog passes 0 as the max age; otherwise
                // 86400000 ms, 24 hours, is passed.
                long maxAge = this.showingTrackInfo || isGettingTrackInfo ? 0 : 86400000;
                this.startPlaylistLoad(maxAge);
            } else {
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.name = "Audio628608/playlist_3";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio628608_track_files,
                        R.array.Audio628608_track_titles, R.array.Audio628608_track_descriptions,
                        R.array.Audio628608_track_types);
                playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                // A non-expandable list is complete once built, so it is shown at once with no
                // manager round trip.
                this.playlist = playlistBuilder.build();
                this.setupList();
            }
        } else {
            // While the manager is already loading, the list will arrive by broadcast; only
            // expandability on a fresh start and the refresh progress state are set up here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628608_track_types, R.array.Audio628608_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio628608_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into its layout; onDelayedAdLoad loads it again later.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in lastRotation.
            this.lastRotation = display.getRotation();
        }
        // -1 selects the theme colors until onToolbarSwatchReady supplies others.
        this.applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates the track-info layout and keeps the view in trackInfoView so
            // onPrepareDialog and onSaveInstanceState can reach its rows and scroll view.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio628608.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio628608.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch task
                // and removes the dialog so a later request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio628608.this.infoTask != null) {
                            Audio628608.this.infoTask.cancel(true);
                            Audio628608.this.infoTask = null;
                            Audio628608.this.pendingItem = null;
                            Audio628608.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * The refresh item exists only for an expandable playlist, and a deferred refresh state is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu set the share item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (this.shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only an expandable list keeps the refresh item; a refresh started before the menu
        // existed is applied now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps a late result from reaching a destroyed activity's dialogs;
        // the service reference is dropped too.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt from resources.
                this.saveListState();
                this.expandPlaylist();
                Audio628608.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices need a list; without one the item is passed to the superclass.
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(RepeatMode.OFF, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle options are applied but reported unhandled, so the superclass also
                // receives the item.
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // A prepared service supplies the text: its now-playing text wrapped in
                // listening_to unless it is the no_track text, then the current item's public URI.
                // Otherwise the list's current item is formatted by getNowPlayingText, and an
                // empty result falls back to listening_to with the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                                shareText = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.hasPublicUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = this.playlist.getCurrentItem();
                    shareText = this.getNowPlayingText(item1);
                }
                shareText = shareText.length() == 0 ? this.getString(R.string.listening_to, new Object[]{AppLabel.getName(this, this.appNameResId)})
                        : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListIndex later returns to the last fully visible row.
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section shows its heading, divider and text only when its field is
        // non-empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title);
                    text.setText(titleText);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the new text's height
                        // is known.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio628608.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts its fetch when prepared, so pendingItem must be set before
            // showDialog(3).
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried for listener stats unless its URL is the last one
                    // that failed, in which case the dialog opens at once with empty stats.
                    if (this.differsFromLastFailedUrl(item.uri)) {
                        this.pendingItem = item;
                        HtmlFetchTask.Listener listener = new Audio628608_MetadataListener(this, item);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                        this.infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Audio628608_TrackInfoCallback(this, item);
                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other tracks are
                    // read from their URL.
                    if (item.isAsset()) {
                        AssetLoadTask loadTask = new AssetLoadTask(listener);
                        this.infoTask = loadTask;
                        try {
                            String filename = item.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            String filePath = filename;
                            AssetFileDescriptor afd = this.getAssets().openFd(filePath);
                            loadTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted to report it.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio628608_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlLoadTask urlLoadTask = new UrlLoadTask(listener);
                        this.infoTask = urlLoadTask;
                        urlLoadTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Preparing dialog 3 with no pending item posts the error runnable instead.
                this.handler.post(new Audio628608_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus check the current mode's item each time the menu is
        // shown.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                submenuItem = null;
                ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    submenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = subMenu.findItem(R.id.repeat_mode_all);
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the request codes saveWithPermission used; only the first grant
        // result is checked, and a denial does nothing besides clearing the pending pair.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including ones passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list reloads on restart: a manager status of EXPANDED re-expands from
        // resources, SAVED reloads the file with a 24-hour max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio628608_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise it is
        // not saved and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action and BIND_AUTO_CREATE, creating the service when needed;
        // bindRequested stops a second bind before the first connects.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            String startAction = "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START";
            Intent startIntent = new Intent(startAction, null, this, AudioService.class);
            startIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The UI is refreshed from whatever service state is known; the connection callback
        // refreshes again once bound.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless a save is already running.
        if (this.playlistExpandable && !Audio628608_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is included because onServiceConnected may not have run yet; unbindService
        // throws IllegalArgumentException for a connection never bound, so it is called only after
        // a bind.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int plain, int inverse) {
        // -1 means no toolbar color, and the music controls keep their background; applyColors
        // still runs with the inverse color, where -1 falls back to the theme.
        if (plain != -1) {
            this.toolbarColor = plain;
            LinearLayout musicControls = (LinearLayout) this
                    .findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(inverse);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameService is computed before this.playlist is replaced, since isSameAs
                // compares against the old list.
                boolean sameService = Audio628608.this.audioService != null && (Audio628608.this.audioService
                        .getPlaylist() == null || Audio628608.this.audioService
                        .getPlaylist().isSameAs(Audio628608.this.playlist));
                // The modes come from preferences and are written onto the new list so a load does
                // not reset the user's choices.
                RepeatMode repeatMode = Audio628608.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio628608.this.getShuffleMode();
                Playlist newPlaylist = Audio628608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio628608.this.playlist = newPlaylist;
                    Audio628608.this.playlist.repeatMode = repeatMode;
                    Audio628608.this.playlist.shuffleMode = shuffleMode;
                    Audio628608.this.syncServicePlaylist(Audio628608.this.playlist);
                    Audio628608.this.setupList();
                    Audio628608.this.updateShuffleIcon(Audio628608.this.getShuffleMode());
                    Audio628608.this.updateRepeatIcon(Audio628608.this.getRepeatMode());
                    // A loaded list is written back to the file right away.
                    Audio628608.this.savePlaylistToFile();
                    // A service that held no list or the old list gets the new one, as
                    // syncServicePlaylist returns early when the service list differs from it.
                    if (sameService) {
                        Audio628608.this.audioService.setPlaylist(Audio628608.this.playlist);
                        Audio628608.this.audioService.startPosition = 0;
                    }
                    Audio628608.this.refreshPlaybackUi();
                    if (Audio628608.this.audioService != null && Audio628608.this.isPlayingThisPlaylist() && Audio628608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            Audio628608.this.blinkTimer != null) {
                        Audio628608.this.blinkTimer.start();
                    }
                }
            } else {
                if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // When no saved list could be loaded, the list is expanded from resources
                    // instead.
                    Audio628608.this.expandPlaylist();
                } else {
                    if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        // An expanded list is handled like a loaded one but not written here,
                        // since the expand intent already asked the manager to save; progress
                        // stops even when no list came back.
                        boolean sameService = Audio628608.this.audioService != null && (Audio628608.this.audioService
                                .getPlaylist() == null || Audio628608.this.audioService
                                .getPlaylist().isSameAs(Audio628608.this.playlist));
                        RepeatMode repeatMode = Audio628608.this.getRepeatMode();
                        ShuffleMode shuffleMode = Audio628608.this.getShuffleMode();
                        Playlist newPlaylist = Audio628608_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            Audio628608.this.playlist = newPlaylist;
                            Audio628608.this.playlist.repeatMode = repeatMode;
                            Audio628608.this.playlist.shuffleMode = shuffleMode;
                            Audio628608.this.syncServicePlaylist(Audio628608.this.playlist);
                            Audio628608.this.setupList();
                            Audio628608.this.updateShuffleIcon(Audio628608.this.getShuffleMode());
                            Audio628608.this.updateRepeatIcon(Audio628608.this.getRepeatMode());
                            if (sameService) {
                                Audio628608.this.audioService.setPlaylist(Audio628608.this.playlist);
                                Audio628608.this.audioService.startPosition = 0;
                            }
                        }
                        Audio628608.this.stopRefresh();
                        return;
                    }
                    if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)) return;

                    if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628608.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        // The status name must match a PlaylistStatus constant; only
                        // ERROR_EXPANDING changes anything, by stopping the progress.
                        String statusName = intent
                                .getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status) {
                                case ERROR_EXPANDING: {
                                    Audio628608.this.stopRefresh();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else {
                "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState newState;
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            // Broadcasts while the service holds another list are ignored entirely, so these
            // controls only follow this list.
            if (!Audio628608.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
                intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Stopped resets bar, time and buttons and clears a real title to empty,
                    // leaving a null status or the no_track text as is.
                    case Stopped: {
                        if (Audio628608.this.seekBar == null) {
                            Audio628608.this.seekBar = (SeekBar) Audio628608.this.findViewById(R.id.seekbar);
                        }
                        if (Audio628608.this.seekBar != null) {
                            Audio628608.this.seekBar.setProgress(0);
                        }
                        Audio628608.this.setCurrentTime("0:00");
                        Audio628608.this.updatePlayButtons(false);
                        Audio628608.this.stopBlink();
                        if (Audio628608.this.statusText == null)
                            break;
                        if (Audio628608.this.statusText.
                                equals(Audio628608.this.getString(R.string.no_track)))
                            break;
                        Audio628608.this.setTrackTitle("");
                        break;
                    }
                    // Preparing shows the pause button and the service's text at once, before a
                    // duration exists.
                    case Preparing: {
                        if (Audio628608.this.audioService != null) {
                            Audio628608.this.setTrackTitle(Audio628608.this.audioService.getNowPlayingText());
                        }
                        Audio628608.this.updatePlayButtons(true);
                        Audio628608.this.stopBlink();
                        if (Audio628608.this.seekBar != null) {
                            Audio628608.this.seekBar.setProgress(0);
                        }
                        Audio628608.this.setCurrentTime("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which sets the duration and restarts the
                    // progress updater.
                    case Playing: {
                        Audio628608.this.refreshPlaybackUi();
                        Audio628608.this.updatePlayButtons(true);
                        Audio628608.this.stopBlink();
                        break;
                    }
                    // Paused starts the blinking time label.
                    case Paused: {
                        Audio628608.this.updatePlayButtons(false);
                        if (Audio628608.this.blinkTimer == null)
                            break;
                        Audio628608.this.blinkTimer.start();
                        break;
                    }
                }
                // After any state change the rows are redrawn so their play state marks update.
                adapter = Audio628608.this.recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            } else if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio628608.this.seekBar == null)
                    return;

                // The position extra defaults to 0 when absent.
                int nextPosition = intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION", 0);
                Audio628608.this.seekBar.setProgress(nextPosition);
                Audio628608.this.setCurrentTime(TimeFormat.format(nextPosition));
            } else {
                if ("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String text = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is replaced with "" while
                    // the service is stopped and a real title is shown.
                    if (text != null && text.length() != 0) {
                        if (Audio628608.this.audioService != null
                                && Audio628608.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio628608.this.statusText != null
                                && !Audio628608.this.statusText.equals(Audio628608.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio628608.this.getString(R.string.no_track);
                    }
                    Audio628608.this.setTrackTitle(text);
                    return;
                }
                // TRACK_CHANGED changes nothing here; only ERROR shows its message in place of the
                // title.
                if (!"com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED".
                        equals(action) &&
                        "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".
                                equals(action)) {
                    String errorText = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        Audio628608.this.setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the current playlist and the cache settings. It returns true
     * when any entry was changed, so onPostExecute knows to redraw the list. The loop checks
     * isCancelled on every item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio628608 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;
            if (playlist == null || this.activity.cacheService == null) {
                return result;
            }
            // Both settings are read once per run, so a change takes effect on the next run.
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            int count;
            if (this.activity.audioService != null) {
                boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // When the service holds another list, sameList is false and the playback marks
                // below never apply; AudioItem.empty() is only compared against.
                AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                count = this.activity.playlist.size();
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isSameItem = item.isSameTrack(currentItem);
                        if (this.activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                            // A cached entry gets setItemFlag(url, false) unless keep-cached is on
                            // and its file is still on disk.
                            if (cacheItem.cached) {
                                // With keep-cached off, or with the file gone from disk, the
                                // cached flag is cleared.
                                if (!(keepCached && this.activity.cacheFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A finished download becomes a cached entry when kept and on disk
                                // and is otherwise reset to NONE; either way the rows need a
                                // redraw.
                                if (keepCached && this.activity.cacheFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(url, true);
                                } else {
                                    this.activity.cacheService.setItemState(url, CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheState state = cacheItem.state;
                            // With auto download on, queued cacheable entries are queued again.
                            // Live streams are never downloaded.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!sameList || !isSameItem)) {
                                this.activity.cacheService.setItemState(url, CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its mark as it was.
                        if (sameList && isSameItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemState(url, CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setItemState(url, CacheState.PLAYING);
                                }
                                result = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemState(url, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound service only cached and downloaded entries are reconciled.
                // Playback marks are left untouched because the current item cannot be known.
                count = this.activity.playlist.size();
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (this.activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (keepCached && this.activity.cacheFileExists(cacheItem.fileName)) continue;
                                this.activity.cacheService.setItemFlag(url, false);
                                result = true;
                                continue;
                            }
                            if (cacheItem.state != CacheState.DOWNLOADED) continue;
                            if (keepCached && this.activity.cacheFileExists(cacheItem.fileName)) {
                                this.activity.cacheService.setItemFlag(url, true);
                            } else {
                                this.activity.cacheService.setItemState(url, CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed; a cancelled task returns without
            // redrawing.
            Boolean doUpdate = (Boolean) result;
            if (this.isCancelled()) {
                return;
            }
            if (doUpdate) {
                if (this.activity.recyclerView == null) return;
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

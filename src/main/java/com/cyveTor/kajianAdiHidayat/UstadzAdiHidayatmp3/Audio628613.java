/*
 * Shows a list of audio tracks, drives a bound playback service from the list and the on-screen
 * controls, and keeps the play and pause buttons, seek bar, times and track title in step with
 * local broadcasts from that service. The playlist is either built directly from four resource
 * arrays or, when it is expandable, loaded, expanded and saved by a separate playlist manager
 * service whose results come back as broadcasts to PlaylistManagerReceiver. onStart binds the
 * playback service and registers three receivers, and onStop undoes each of these, so audioService
 * may be null in any callback. Context-menu actions set sounds through a permission chain that
 * parks the request in pendingRequestCode and pendingItemIndex, fetch track info behind a progress
 * dialog, and issue cache commands. Shuffle and repeat modes are saved in shared preferences, and
 * the saved values win over the playlist's own.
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
 * The activity is the click listener for every control button and also the item-click and
 * context-menu listener for the playlist adapter; refreshAdapter passes this activity in all three
 * roles when it creates the adapter.
 */
public class Audio628613 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.OnContextMenuCreateListener
{
   /**
    * Managed dialog ids. Showing DIALOG_PROGRESS makes onPrepareDialog start a background fetch
    * for pendingItem, and the fetch result then replaces it with DIALOG_TRACK_INFO through
    * showTrackInfo.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_PROGRESS = 3;

   /**
    * Runtime permission request codes. Each one names the sound type to set, so
    * onRequestPermissionsResult can finish the right job. REQUEST_CHECK_SETTINGS_PERMISSION is
    * used only with startActivityForResult for the system write-settings screen.
    */
   private static final int REQUEST_DEFAULT_RINGTONE = 1;
   private static final int REQUEST_DEFAULT_NOTIFICATION = 2;
   private static final int REQUEST_DEFAULT_ALARM = 3;
   private static final int REQUEST_CHECK_SETTINGS_PERMISSION = 50;

   /**
    * Context-menu group ids. onContextItemSelected switches on the group id, while the item id of
    * every entry carries the track index.
    */
   private static final int MENU_RINGTONE = 1;
   private static final int MENU_NOTIFICATION_SOUND = 2;
   private static final int MENU_ALARM_SOUND = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_TRACK_INFO = 6;

   /**
    * Further context-menu group ids for playback and cache actions. onContextItemSelected handles
    * them the same way, with the item id as the track index.
    */
   private static final int MENU_DOWNLOAD_AUTOPLAY = 11;
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_PLAY_INTERNAL = 14;
   private static final int MENU_PLAY_EXTERNAL = 15;
   private static final int MENU_PAUSE_INTERNAL = 16;
   private static final int MENU_STOP_INTERNAL = 17;
   private static final int MENU_RESET = 18;
   private static final int MENU_DELETE_DOWNLOAD = 19;

   /**
    * Replaced in onStart by the value read from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * -1 means the app name resource has not been looked up yet. onCreate fills it, and the share
    * actions use the name as fallback text.
    */
   int appNameResId = -1;
   /**
    * A single Toast is created lazily by showToast and reused, so each new message replaces the
    * text of the same toast.
    */
   private Toast toast = null;

   /**
    * toolbarColor is set from the swatch in onToolbarSwatchReady. primaryColor and accentColor are
    * recomputed by applyToolbarColors and then tint the control icons and texts.
    */
   private int toolbarColor;
   private int primaryColor = 0xDfffffff;
   private int accentColor = 0xDfffffff;

   /**
    * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
    * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
    * that has not arrived yet.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindRequested = false;
   /**
    * Set from the binder in playbackConnection and cleared in onDestroy. cacheService is set the
    * same way by cacheConnection.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;

   /**
    * Every receiver below is registered with this manager, so they receive only broadcasts sent
    * through LocalBroadcastManager inside this app process.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Created on the thread that constructs the activity, and used to post dialog work from fetch
    * callbacks onto that thread.
    */
   private final Handler handler = new Handler();
   private static boolean firstRun = true;
   /**
    * Stays -1 until onCreate reads the default display's rotation.
    */
   private int displayRotation = -1;

   /**
    * playlistExpandable selects the manager-driven playlist path. refreshNeeded decides whether
    * the refresh menu item is kept. statusText mirrors the track title text so it can be saved and
    * restored across recreation.
    */
   private boolean playlistExpandable;
   private boolean refreshNeeded;
   boolean showingTrackInfo;
   private String statusText;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The playlist on screen. It is replaced by the manager's playlist on load or expand
    * broadcasts, and by the service's instance when both are the same playlist.
    */
   private Playlist playlist;
   private CacheHandle cacheLoader;

   private static ParentActivityChecker parentChecker = new ParentActivityChecker();

   /**
    * Inflates the controls, wires the buttons and list, restores dialog and status state, then
    * either asks the manager for the playlist or builds it from resources when it is not
    * expandable.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio628613_activity_title);

      // The controls come from a ViewStub. When the stub is missing, the layout is used as it is.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if(stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated root keeps the id from its own layout.
         stub.setInflatedId(View.NO_ID);

         View inflatedTree = stub.inflate();
         if(inflatedTree == null)
            stub.setVisibility(View.GONE);
      }

      // The buttons may already be cached in the fields; each is looked up only when missing and
      // wired only when found.
      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
         playButton.setOnClickListener(this);

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if(btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.next);
      if(btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(btn != null)
         btn.setOnClickListener(this);

      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if(btn != null)
         btn.setOnClickListener(this);

      // The layout must contain the recycler view; it is dereferenced here without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; -1 is the unset marker.
      if(appNameResId == -1)
         appNameResId = AppLabel.getNameResId(this);

      boolean showingInfo = false;

      // Restores the fields written by onSaveInstanceState under the same keys. A restored
      // pendingItem means a track info fetch was in progress, which makes the load below use a
      // zero max age.
      if(savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         showingInfo = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
            setTrackTitle(statusText);
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // With no AutoPlayTrack extra, autoPlayTrack is -1 and no track is played automatically.
      Intent intent = getIntent();
      if(intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // A new load starts only when the manager is idle. If it is already loading or expanding,
      // its result arrives later through PlaylistManagerReceiver.
      if(!Audio628613_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio628613_track_types, R.array.Audio628613_track_files);

         if(playlistExpandable)
         {
            refreshNeeded = true;
            // The max age is 0 when the track info dialog is showing or being fetched, and
            // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
            loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000L);
         }
         else
         {
            // A playlist that is not expandable is built at once from the four resource arrays,
            // with shuffle and repeat taken from saved preferences, and refreshAdapter shows it.
            Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
            pb.name = "Audio628613/playlist_6";
            pb = pb.fromResources(this, R.array.Audio628613_track_files,
                  R.array.Audio628613_track_titles, R.array.Audio628613_track_descriptions,
                  R.array.Audio628613_track_types);
            pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
            pb.shuffleMode = getShuffleMode();
            pb.repeatMode = getRepeatMode();
            pb.className = getClass().getName();
            playlist = pb.build();
            refreshAdapter();
         }
      }
      else
      {
         // On a fresh start while the manager is busy, the flags are computed here. After
         // recreation, the restored values are kept instead.
         if(savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio628613_track_types, R.array.Audio628613_track_files);
            refreshNeeded = playlistExpandable;
         }

         // Requests the refresh spinner. If the menu item does not exist yet, showRefreshAction
         // only records progressPending for onCreateOptionsMenu.
         if(Audio628613_PlaylistManager.isExpanding(this))
            showRefreshAction();
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null)
         displayRotation = display.getRotation();

      // -1 makes applyToolbarColors take the text color from the toolbar theme, because no swatch
      // color has arrived yet.
      applyToolbarColors(-1);
   }

   /**
    * Reloads the content ad when the base class reports a delayed ad load.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * On return to an expandable playlist, refreshes ads and acts on the manager's stored status:
    * EXPANDED starts a new expansion, SAVED loads the saved file with a one-day max age, and any
    * other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if(playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio628613_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if(status == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000L);
      }
   }

   /**
    * onStart method.
    *
    * Always call super class method first.
    */
   @Override
   public void onStart()
   {
      // Re-reads the player type, binds the playback service if no bind is active, registers the
      // three receivers, and draws the current playback state.
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if(!serviceBound && !bindRequested)
      {
         // The flag is set before bindService so a second onStart before the connection arrives
         // does not bind again.
         bindRequested = true;
         Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if it is not running. audioService arrives later
         // in playbackConnection.onServiceConnected.
         bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is created and registered only when its field is null. onStop unregisters it
      // and clears the field, so each start registers it exactly once.
      if(audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.TRACK_CHANGED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null)
            broadcastManager.registerReceiver(audioReceiver, filter);
      }

      if(ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if(playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Runs before any connection exists on a first start, so it usually shows the idle no-track
      // state until onServiceConnected refreshes again.
      refreshPlaybackUi();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the instance is being retained across a configuration change; onPause clears
      // the mark.
      retainingInstance = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Saves the list scroll index, player state and current track on every pause.
      saveListPosition();

      retainingInstance = false;
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Writes under the same keys that onCreate reads back.
      super.onSaveInstanceState(outState);

      if(pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The dialog's scroll offset is read only while the dialog is showing and its view exists.
      // Otherwise no offset is written and onCreate falls back to 0.
      if(showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null)
         {
            scrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", scrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * onStop method.
    */
   @Override
   public void onStop()
   {
      // Saves an expandable playlist unless the manager is already saving or expanding, cancels
      // the cache task, unbinds, unregisters the receivers and drops the cached views.
      super.onStop();

      if(playlistExpandable && !Audio628613_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if(cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // bindRequested also covers a bind whose connection has not arrived yet. Unbinding a
      // connection that was never passed to bindService would throw IllegalArgumentException.
      if(serviceBound || bindRequested)
      {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if(audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if(ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so the next use looks the views up again.
      trackTitleView = null;

      progressBar = null;

      // Also clears progressPending, so the spinner is not restarted by the next
      // onCreateOptionsMenu.
      hideRefreshAction();
   }

   /**
    * onDestroy method.
    */
   @Override
   public void onDestroy()
   {
      // Cancels any running track info fetch so its callback does not post dialog work after the
      // activity is gone.
      if(pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   // PlaylistAdapter.OnContextMenuCreateListener method
   @Override
   public final void onCreateContextMenu(ContextMenu cmenu, int index)
   {
      // Builds the long-press menu for one track. Each entry's item id is the track index and its
      // group id is the action. The header falls back to a generic title when the item is null,
      // and track info is offered only for a non-null item.
      if(playlist != null && playlist.isValidIndex(index))
      {
         AudioItem item = playlist.getItem(index);
         if(item != null)
         {
            cmenu.setHeaderTitle(item.title);
            cmenu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            cmenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // ringtone: requires phone service
         if(ringtoneEnabled && hasPhoneService())
            cmenu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

         // The notification, alarm and share entries depend only on their switch fields, not on
         // phone service.
         if(notificationEnabled)
            cmenu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

         if(alarmEnabled)
            cmenu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

         if(shareEnabled)
            cmenu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
      }
   }

   // PlaylistAdapter.OnItemClickListener method
   @Override
   public final void onItemClick(int index)
   {
      // A negative index is ignored.
      if(index < 0)
         return;

      playTrackAt(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Back from the write-settings screen: if the permission is now granted and a request is
      // pending, the storage-permission step continues. Otherwise the pending request is dropped.
      if(requestCode == REQUEST_CHECK_SETTINGS_PERMISSION)
      {
         if(canWriteSettings())
         {
            if(pendingRequestCode != -1 && pendingItemIndex != -1)
               setSoundWithStoragePermission(pendingRequestCode, pendingItemIndex);
         }
         else
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request code chosen in setSoundWithStoragePermission selects which sound type to set
      // once storage permission is granted. A denied or empty result does nothing.
      switch(requestCode)
      {
         case REQUEST_DEFAULT_RINGTONE:
            // pendingItemIndex holds the track index saved by setSoundWithStoragePermission.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case REQUEST_DEFAULT_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case REQUEST_DEFAULT_ALARM:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every request code, including ones passed to the base class, so a later
      // callback cannot act on a stale track index.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Share is forced into the action bar with its icon, or removed. The refresh item is kept
      // only when refreshNeeded is set, and a spinner requested before the menu existed
      // (progressPending) starts now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if(shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if(item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
         menu.removeItem(R.id.share);

      if(refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(progressPending)
            showRefreshAction();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the submenu radio item that matches the current modes. Any shuffle mode other than
      // SEQUENTIAL checks "on".
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if(menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if(subMenu != null)
         {
            int checkedID;

            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               checkedID = R.id.shuffle_mode_off;
            else
               checkedID = R.id.shuffle_mode_on;

            menuItem = subMenu.findItem(checkedID);
            if(menuItem != null)
               menuItem.setChecked(true);
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if(subMenu != null)
         {
            int checkedID;

            // OFF and any other value check the "off" entry.
            switch(getRepeatMode())
            {
               case ONE_TRACK:
                  checkedID = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  checkedID = R.id.repeat_mode_all;
                  break;

               case OFF:
               default:
                  checkedID = R.id.repeat_mode_off;
                  break;
            }

            menuItem = subMenu.findItem(checkedID);
            if(menuItem != null)
               menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // When processed stays false, the item goes on to the base class.
      boolean processed = false;

      switch(item.getItemId())
      {
         // Only shows a message; there is no scrolling to a track.
         case R.id.goto_current_track:
            processed = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.refresh:
            processed = true;

            // The scroll position is saved before expansion replaces the list contents.
            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

         // The repeat entries count as handled only when a playlist exists; otherwise they fall
         // through to the base class.
         case R.id.repeat_mode_off:
            if(playlist != null)
            {
               processed = true;
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

         case R.id.repeat_mode_all:
            if(playlist != null)
            {
               processed = true;
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

         case R.id.repeat_mode_single:
            if(playlist != null)
            {
               processed = true;
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

         // The shuffle entries apply the mode but leave processed false, so the base class also
         // sees them.
         case R.id.shuffle_mode_off:
            processed = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            processed = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.share:
         {
            processed = true;

            // Share text priority: with a prepared service, "listening to" plus its now-playing
            // text and the current item's public uri; otherwise the playlist's current item; and
            // finally the app name. For example, title T and public uri U give the listening_to
            // text for T, a space, then U.
            String shareText = "";

            if(audioService != null && audioService.isPrepared())
            {
               String title = audioService.getNowPlayingText();

               // A now-playing text equal to the no-track placeholder counts as no title.
               if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, title);

               AudioItem currentItem = audioService.getCurrentItem();
               if(currentItem != null && currentItem.hasPublicUri())
               {
                  if(shareText.length() > 0)
                  {
                     shareText = shareText + " ";
                  }

                  shareText += currentItem.uri;
               }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
               shareText = describeNowPlaying(playlist.getCurrentItem());
            }

            if(shareText.length() == 0)
               shareText = getString(R.string.listening_to, AppLabel.getName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            break;
         }

         case R.id.stop:
            processed = true;

            // Stop is sent as a start command carrying the service's own stop action to its own
            // class.
            if(audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
      }

      if(!processed)
         processed = super.onOptionsItemSelected(item);

      return processed;
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch(id)
      {
         case DIALOG_TRACK_INFO:
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
            // views. Both OK and cancel clear showingTrackInfo, so the dialog is not restored
            // after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface di, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface di)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;

         case DIALOG_PROGRESS:
         {
            // Cancelling the progress dialog cancels the fetch, clears pendingItem, and removes
            // the managed dialog so the next showDialog builds a new one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface di)
               {
                  if(pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Runs on every showDialog, including when managed dialogs are restored after recreation, so
      // the progress case starts a fetch again from the restored pendingItem.
      super.onPrepareDialog(id, dialog);

      switch(id)
      {
         case DIALOG_TRACK_INFO:
            // Fills the views only while the dialog is meant to be showing and its view exists.
            if(!showingTrackInfo || trackInfoView == null)
               break;

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // For each optional field, the heading, divider line and text are shown together when
            // the value is non-empty and hidden together otherwise. The same block repeats for
            // album, year, stream statistics and description.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(textView != null)
                  textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(textView != null)
                  textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(textView != null)
                  textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(textView != null)
                  textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if(heading != null)
                  heading.setVisibility(View.VISIBLE);
               if(line != null)
                  line.setVisibility(View.VISIBLE);
               if(textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  // The saved scroll offset is applied in a posted runnable, so it runs after the
                  // view has taken the new description text.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        public void run()
                        {
                           scrollView.scrollTo(0, scrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if(heading != null)
                  heading.setVisibility(View.GONE);
               if(line != null)
                  line.setVisibility(View.GONE);
               if(textView != null)
                  textView.setVisibility(View.GONE);
            }

            break;

         case DIALOG_PROGRESS:
         {
            // With no item to fetch, an error runnable is posted and no task starts.
            final AudioItem item = pendingItem;
            if(item == null)
            {
               if(handler != null)
               {
                  handler.post(new TrackInfoErrorRunnable(this));
               }
               break;
            }

            // Live streams: the item's uri is fetched as a page for metadata, unless it equals
            // lastFailedUrl, in which case the info is shown at once with empty statistics.
            if(item.type.isLiveStream())
            {
               if(differsFromLastFailedUrl(item.uri))
               {
                  pendingItem = item;
                  TrackMetadataListener listener = new TrackMetadataListener(this, item);
                  HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                  pendingTask = fetchTask;
                  fetchTask.execute(new String[] { item.uri });
               }
               else
                  showTrackInfo(item, ListenerStats.empty());
            }
            else
            {
               // Other tracks: a remote uri is read by UrlLoadTask, and an asset is read through a
               // file descriptor by AssetLoadTask. Both report to ShowTrackInfoCallback for this
               // item.
               pendingItem = item;
               ShowTrackInfoCallback listener = new ShowTrackInfoCallback(this, item);

               if(!item.isAsset())
               {
                  UrlLoadTask loadTask = new UrlLoadTask(listener);
                  pendingTask = loadTask;
                  loadTask.execute(new String[] { item.uri });
               }
               else
               {
                  AssetLoadTask assetTask = new AssetLoadTask(listener);
                  pendingTask = assetTask;

                  boolean openedFile = false;
                  try
                  {
                     String fileName = item.uri;
                     // The asset path gets the playlist folder when one is set. Example: folder
                     // "audio" and uri "a.mp3" give "audio/a.mp3".
                     if(playlist.folder != null && !"".equals(playlist.folder))
                        fileName = playlist.folder + "/" + fileName;

                     // openFd throws IOException when the asset cannot be opened as a file
                     // descriptor; openedFile then stays false.
                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                     openedFile = true;
                  }
                  catch(IOException ex)
                  {
                     ex.printStackTrace();
                  }

                  // When the asset could not be opened, the pending state is cleared and the info
                  // is still shown for the item without a task.
                  if(!openedFile)
                  {
                     pendingTask = null;
                     pendingItem = null;

                     if(handler != null)
                     {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                     }
                  }
               }
            }

            break;
         }
      }
   }

   /**
    * onBackPressed method.
    */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // View.OnClickListener method
   @Override
   public void onClick(View view)
   {
      // Dispatches on the id of the clicked control; a null view is ignored.
      int id;

      if(view == null)
         return;

      id = view.getId();

      if(id == R.id.play)
      {
         // Play hands this playlist to the service from position 0. The track index is the
         // playlist's current index, or 0 when there is no playlist; for example, current index 3
         // sends TRACK_INDEX 3.
         if(audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if(id == R.id.pause)
      {
         if(audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if(id == R.id.stop)
      {
         if(audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if(id == R.id.prev)
      {
         // When the service holds this playlist, the service steps back. Otherwise only the local
         // selection moves and the list is redrawn, and with no playlist a toast explains.
         if(isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if(playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id == R.id.next)
      {
         // Same as previous, but advances with the MANUAL reason.
         if(isCurrentPlaylistPlaying())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if(playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if(id == R.id.indicator_shuffle)
      {
         // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on, so
         // the next click turns shuffle off.
         if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if(id == R.id.indicator_repeat)
      {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
         Playlist.RepeatMode repeatMode = getRepeatMode();

         switch(repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

               break;

            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // An item id of -1 carries no track index and goes to the base class.
      int itemID = item.getItemId();
      if(itemID == -1)
         return super.onContextItemSelected(item);

      switch(item.getGroupId())
      {
         case MENU_RINGTONE:
            // Setting a sound needs the write-settings permission first. With it, the flow goes
            // straight to the storage permission step; without it, a dialog leads to the system
            // settings screen, and onActivityResult resumes.
            if(ringtoneEnabled)
            {
               if(canWriteSettings())
                  setSoundWithStoragePermission(REQUEST_DEFAULT_RINGTONE, itemID);
               else
                  setSoundWithSettingsPermission(REQUEST_DEFAULT_RINGTONE, itemID);
            }
            break;

         case MENU_NOTIFICATION_SOUND:
            if(notificationEnabled)
            {
               if(canWriteSettings())
                  setSoundWithStoragePermission(REQUEST_DEFAULT_NOTIFICATION, itemID);
               else
                  setSoundWithSettingsPermission(REQUEST_DEFAULT_NOTIFICATION, itemID);
            }
            break;

         case MENU_ALARM_SOUND:
            if(alarmEnabled)
            {
               if(canWriteSettings())
                  setSoundWithStoragePermission(REQUEST_DEFAULT_ALARM, itemID);
               else
                  setSoundWithSettingsPermission(REQUEST_DEFAULT_ALARM, itemID);
            }
            break;

         case MENU_SHARE:
         {
            // Shares text for the long-pressed track rather than the one playing. An empty
            // description falls back to the app name.
            if(shareEnabled)
            {
               Intent intent = null;

               if(playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(itemID);
                  if(audioItem != null)
                  {
                     String text = describeNowPlaying(audioItem);
                     if(text.length() == 0)
                        text = getString(R.string.listening_to, AppLabel.getName(this, appNameResId));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if(intent != null)
                  startActivity(intent);
            }
            break;
         }

         // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch.
         case MENU_TRACK_INFO:
            if(playlist != null)
            {
               final AudioItem audioItem = playlist.getItem(itemID);
               if(audioItem != null)
               {
                  pendingItem = audioItem;
                  showDialog(DIALOG_PROGRESS);
               }
            }
            break;

         // Both play entries start the track at the item index inside the service.
         case MENU_PLAY_INTERNAL:
         case MENU_PLAY_EXTERNAL:
            playTrackAt(itemID);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case MENU_PAUSE_INTERNAL:
            // Pause and stop act only on the service's playlist and only for an index
            // isCurrentIndex accepts.
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
               if(playlist.isCurrentIndex(itemID))
               {
                  // The start position is reset and auto resume turned off before pausing.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case MENU_STOP_INTERNAL:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
               if(playlist.isCurrentIndex(itemID))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         // If the track is the service's current item in this playlist, playback seeks to 0 and,
         // with a bound cache service, the cached byte count is zeroed. Otherwise only the byte
         // count is zeroed, which needs the cache service. The list is redrawn only when something
         // changed.
         case MENU_RESET:
         {
            boolean changed = false;

            if(audioService != null && playlist != null)
            {
               if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if(cacheService != null)
                     cacheService.setItemBytes(playlist.getUri(itemID), 0);
                  changed = true;
               }
               else if(cacheService != null)
               {
                  cacheService.setItemBytes(playlist.getUri(itemID), 0);
                  changed = true;
               }

               if(changed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }

            break;
         }

         // Only cacheable, non-live items are downloaded. Without a bound cache service, a
         // DOWNLOAD intent with autoplay false is sent; with one, the uri is enqueued directly.
         case MENU_DOWNLOAD:
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemID);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  final Intent intent;
                  if(cacheService == null)
                  {
                     intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                     cacheService.enqueueDownload(audioItem.uri);
               }
            }
            break;

         // Builds a PLAY intent for this track, with the playlist id, the manager key prefix, the
         // title, and a pending intent that reloads the saved playlist file, so the download can
         // carry a complete playback request.
         case MENU_DOWNLOAD_AUTOPLAY:
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemID);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
               {
                  int requestCode = RequestCodes.next();
                  Playlist currentPlaylist = playlist;
                  String title = audioItem.title;

                  Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", itemID);
                  intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
                  if(currentPlaylist != null)
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                  intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio628613_PlaylistManager.getKeyPrefix());
                  if(title != null && !title.isEmpty())
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TITLE", title);
                  Intent playlistLoadIntent = Audio628613_PlaylistManager.createLoadIntent(this, "Audio628613_playlist.json");
                  intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                  // Each pending intent uses a fresh request code from RequestCodes.
                  // PendingIntents with the same request code and equal intents would be reused
                  // with their old extras.
                  PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                  if(autoplayIntent != null)
                  {
                     // The autoplay pending intent goes either directly to the bound cache service
                     // or inside a DOWNLOAD intent with AUTOPLAY set to true.
                     if(cacheService != null)
                     {
                        cacheService.download(audioItem.uri, false, true, autoplayIntent);
                     }
                     else
                     {
                        final Intent downloadIntent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
            break;

         // Cancelling a download works only through a bound cache service; otherwise nothing
         // happens.
         case MENU_CANCEL_DOWNLOAD:
            if(playlist != null)
            {
               if(cacheService != null)
               {
                  AudioItem audioItem = playlist.getItem(itemID);
                  if(audioItem != null)
                     cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;

         // Deletes the cached file, sending a DELETE intent when the cache service is not bound.
         case MENU_DELETE_DOWNLOAD:
            if(playlist != null)
            {
               AudioItem audioItem = playlist.getItem(itemID);
               if(audioItem != null)
               {
                  final Intent intent;
                  if(cacheService == null)
                  {
                     intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
                  else
                     cacheService.deleteCachedFile(audioItem.uri);
               }
            }
            break;

         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      // Every group handled above reports the item as consumed, even when its guard skipped the
      // action.
      return true;
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio628613_activity_title);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * rgb of -1 leaves the controls background unchanged. The text color is applied either way.
    */
   @Override
   protected void onToolbarSwatchReady(int rgb, int textRGB)
   {
      if(rgb != -1)
      {
         toolbarColor = rgb;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if(layout != null)
            layout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColors(textRGB);
   }

   ///////////////////
   // Private methods:

   private void applyToolbarColors(int textRGB)
   {
      // textRGB of -1 takes the primary color from the toolbar theme's text color; a theme id of 0
      // keeps the previous value. The accent color is the theme's secondary text color, with the
      // primary as fallback. Play, pause, prev, next and both time texts get the primary color,
      // while the shuffle and repeat indicators get the accent.
      if(textRGB == -1)
      {
         int textTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
         if(textTheme != 0)
            primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.themedContext(this, textTheme));
      }
      else
         primaryColor = textRGB;

      accentColor = primaryColor;
      int textTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if(textTheme != 0)
         accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, textTheme), primaryColor);

      ImageView playImage = (ImageView)findViewById(R.id.play);
      if(playImage != null)
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      playImage = (ImageView)findViewById(R.id.pause);
      if(playImage != null)
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView textView = (TextView)findViewById(R.id.track_title);
      if(textView != null)
         textView.setTextColor(primaryColor);

      textView = (TextView)findViewById(R.id.time_current);
      if(textView != null)
         textView.setTextColor(primaryColor);

      playImage = (ImageView)findViewById(R.id.prev);
      if(playImage != null)
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      playImage = (ImageView)findViewById(R.id.next);
      if(playImage != null)
         playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      playImage = (ImageView)findViewById(R.id.indicator_shuffle);
      if(playImage != null)
         playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      playImage = (ImageView)findViewById(R.id.indicator_repeat);
      if(playImage != null)
         playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      textView = (TextView)findViewById(R.id.time_total);
      if(textView != null)
         textView.setTextColor(primaryColor);
   }

   private static String getEventName()
   {
      // Returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   private boolean isCurrentPlaylistPlaying()
   {
      // True whenever the bound service holds this same playlist, whatever its play state. For
      // example, a paused service on this playlist still gives true.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean differsFromLastFailedUrl(String url)
   {
      // A null url gives false. While lastFailedUrl is null, any non-null url gives true.
      return url != null && !url.equals(lastFailedUrl);
   }

   private boolean isCachedFileOnDisk(String path)
   {
      // Needs a bound cache service, which maps the stored name to a file path; an empty or null
      // path gives false.
      return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
   }

   private boolean canWriteSettings()
   {
      // Before API 23, writing settings is an install-time permission, so this returns true.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   private boolean hasPhoneService()
   {
      // A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE, as on a device
      // with no cellular radio, gives false.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener handles both buttons and tells them apart by its which argument.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The request code and track index are kept in pendingRequestCode and pendingItemIndex so
    * permission callbacks can finish the job.
    */
   private void setSoundWithStoragePermission(int requestCode, int itemIndex)
   {
      // The request is parked in fields so the permission result, which arrives in a separate
      // callback, can finish it. When the permission is already granted, the sound is set at once
      // and the fields are cleared.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the platform advises a rationale, a confirm dialog asks first; OK requests the
         // permission and cancel clears the pending request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                     public void onClick(DialogInterface di, int which)
                     {
                        switch(which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Reads pendingRequestCode because the click comes later; it still
                              // holds the value stored at the top of this method.
                              ActivityCompat.requestPermissions(Audio628613.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingRequestCode = -1;
                              pendingItemIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener()
                  {
                     public void onCancel(DialogInterface di)
                     {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                     }
                  });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }

      // Unknown request codes set nothing, but the pending fields are still cleared.
      switch(requestCode)
      {
         case REQUEST_DEFAULT_RINGTONE:
            setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case REQUEST_DEFAULT_NOTIFICATION:
            setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case REQUEST_DEFAULT_ALARM:
            setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
            break;
      }

      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   private void setSoundWithSettingsPermission(int requestCode, int itemIndex)
   {
      // Asks to open the system write-settings screen for this app's package. The result returns
      // to onActivityResult as REQUEST_CHECK_SETTINGS_PERMISSION, and a declined dialog clears the
      // pending request.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface di, int which)
               {
                  switch(which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3"));
                        startActivityForResult(intent, REQUEST_CHECK_SETTINGS_PERMISSION);
                        break;
                     }

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface di)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
   }

   private void savePlaylist()
   {
      // The playlist goes to the manager through its static current-playlist slot rather than the
      // intent, so it is set before startService. Completion comes back as PLAYLIST_SAVED.
      Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.SAVE", null, this, Audio628613_PlaylistManager.class);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628613_playlist.json");
      Audio628613_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void loadPlaylist(long maxAgeMS)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver turns
      // NOT_LOADED into an expansion.
      Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.LOAD", null, this, Audio628613_PlaylistManager.class);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628613_playlist.json");
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
      startService(intent);
   }

   private void expandPlaylist()
   {
      // Starts expansion from a bare playlist that carries only the name, modes and class name,
      // placed in the manager's current slot. The four resource array ids supply the tracks, and
      // SAVE_AFTER_EXPANDING asks for a save afterwards. The spinner shown here is hidden on
      // PLAYLIST_EXPANDED or ERROR_EXPANDING.
      Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio628613_PlaylistManager.class);
      Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
      pb.name = "Audio628613/playlist_6";
      pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
      pb.shuffleMode = getShuffleMode();
      pb.repeatMode = getRepeatMode();
      pb.className = getClass().getName();
      Audio628613_PlaylistManager.setCurrentPlaylist(pb.build());
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628613_track_files);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628613_track_titles);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628613_track_descriptions);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628613_track_types);
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.FILENAME", "Audio628613_playlist.json");
      intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   private void showRefreshAction()
   {
      // With the refresh item present, its action view is expanded now. Otherwise progressPending
      // is set, so onCreateOptionsMenu starts it once the item exists.
      if(refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else
         progressPending = true;
   }

   private void hideRefreshAction()
   {
      if(refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

      progressPending = false;
   }

   private void setTrackTitle(String title)
   {
      // statusText is updated even when the view is missing, so the text is still saved and
      // restored.
      statusText = title;
      if(trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if(trackTitleView != null)
         trackTitleView.setText(title);
   }

   private void setCurrentTimeText(String text)
   {
      // The view is looked up lazily and cached.
      if(currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if(currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void setTotalTimeText(String text)
   {
      if(totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if(totalTimeView != null)
         totalTimeView.setText(text);
   }

   private void resetProgress()
   {
      // Resets the seek bar to 0 and the current time to 0:00, leaving the total untouched.
      if(progressBar == null)
         progressBar = (SeekBar)findViewById(R.id.seekbar);

      if(progressBar != null)
         progressBar.setProgress(0);
      setCurrentTimeText("0:00");
   }

   private void setRingtoneForItem(int itemToSet, int type)
   {
      AudioItem item = null;

      // Checks run in order: external storage mounted, playlist present, valid index and item, not
      // a live stream, then phone service for ringtones only. Each failure shows its own toast,
      // and success hands the item, folder and type to SetRingtoneService.
      if(isExternalStorageMounted())
      {
         if(playlist != null)
         {
            if(playlist.isValidIndex(itemToSet))
               item = playlist.getItem(itemToSet);
            if(item != null)
            {
               if(!item.type.isLiveStream())
               {
                  if(hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private String getRingtoneTypeName(int type)
   {
      int stringID;

      // Only the three RingtoneManager types are mapped; any other value throws
      // IllegalArgumentException.
      switch(type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringID = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            stringID = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            stringID = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(stringID);
   }

   /**
    * Plays a music track.
    *
    * @param index the track index
    */
   private void playTrackAt(int index)
   {
      // The current index is set before the item lookup, so it changes even when the adapter has
      // no item there and nothing plays. Playback starts only when the service is bound.
      if(playlist != null)
         playlist.setCurrentIndex(index);

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null)
         item = (AudioItem)adapter.getItem(index);
      if(item == null)
         return;

      if(audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TRACK_INDEX", index);
         startService(intent);
         // Dropped so the next title update looks the view up again.
         trackTitleView = null;
         if(!serviceBound)
         {
            // With no live connection, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the display.
            bindRequested = true;
            // The play intent itself is used for binding when no connection exists yet.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
         }
         else
            refreshPlaybackUi();
      }
   }

   private void refreshPlaybackUi()
   {
      // Looks the seek bar up each time; with no seek bar nothing is drawn. When the service is
      // absent or holds another playlist, the controls show an idle, disabled no-track state.
      progressBar = (SeekBar)findViewById(R.id.seekbar);
      if(progressBar == null)
         return;

      if(audioService == null || !isCurrentPlaylistPlaying())
      {
         progressBar.setEnabled(false);
         progressBar.setProgress(0);

         updatePlayPauseButtons(false);

         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopBlinking();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if(adapter != null)
            adapter.notifyDataSetChanged();

         return;
      }

      progressBar.setEnabled(true);

      if(audioService.isPrepared())
      {
         progressBar.setMax(audioService.getDuration());
         // The title comes from the service only when no title view is cached, no status exists,
         // or the status is the placeholder, so text set by broadcasts is not overwritten.
         if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

         int pos = audioService.getCurrentPosition();
         // -1 from getCurrentPosition means no position is known, and the display shows 0:00.
         if(pos != -1)
         {
            progressBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
         }
         else
         {
            progressBar.setProgress(0);
            setCurrentTimeText("0:00");
         }

         int duration = audioService.getDuration();
         setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

         // progressUpdater then posts itself again every 1000 ms while playback continues.
         if(audioService.isPlaying())
            progressBar.postDelayed(progressUpdater, 1000);
      }
      else
         progressBar.setProgress(0);

      // Only user-driven changes act. The time text follows the thumb, but the service seeks only
      // when it holds this playlist.
      progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
         {
            if(fromTouch && audioService != null)
            {
               if(isCurrentPlaylistPlaying())
                  audioService.seekTo(progress);
               setCurrentTimeText(TimeFormat.format(progress));
            }
         }

         public void onStartTrackingTouch(SeekBar seekBar)
         {
         }

         public void onStopTrackingTouch(SeekBar seekBar)
         {
         }
      });

      updatePlayPauseButtons(audioService.isPlaying());
   }

   private void refreshAdapter()
   {
      // Creates the adapter on first use and later only swaps in the playlist, then restores the
      // saved scroll position and handles any pending autoplay.
      if(recyclerView == null)
         return;

      if(recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628613));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if(adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      if(playlist != null && audioService != null)
      {
         // An explicit autoplay track plays only when the service is stopped, or paused on a
         // different playlist; either way the request is used up.
         if(autoPlayTrack >= 0)
         {
            // An autoplay request starts playback only when the service reports it is stopped, or
            // when it is paused on a different playlist. Otherwise the request is dropped.
            boolean differentTrack = !playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && differentTrack))
               playTrackAt(autoPlayTrack);

            autoPlayTrack = -1;
         }
         else
         {
            // Without an explicit track, playback from index 0 happens only when autoPlayPending
            // is set.
            if(!autoPlayPending)
               return;

            boolean differentTrack = !playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && differentTrack))
               playTrackAt(0);
         }

         autoPlayPending = false;
      }
   }

   private void syncServicePlaylist(Playlist loadedPlaylist)
   {
      // Aligns a newly loaded playlist with the service before handing it over. If the service's
      // playlist is not identical to the current one and not the same as the loaded one, the
      // service is left alone. If the service has no playlist, the loaded one is handed over
      // directly.
      if(audioService == null || loadedPlaylist == null)
         return;

      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
         Playlist.prepare();

         if(!servicePlaylist.isIdentical(playlist))
         {
            if(!servicePlaylist.isSameAs(loadedPlaylist))
               return;

            // When the service's index no longer points at its current item, that item is searched
            // in the loaded playlist first by item and then by uri. For example, if the item is
            // found at 7, the loaded playlist's current index becomes 7; a missing item gives -1
            // and the index is left unchanged.
            int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
            if(servicePlaylistIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
            {
               AudioItem item = audioService.getCurrentItem();
               if(item != null)
               {
                  servicePlaylistIndex = loadedPlaylist.indexOf(item);
                  if(servicePlaylistIndex == -1)
                     servicePlaylistIndex = loadedPlaylist.indexOfUri(item.uri);
               }
               else
                  servicePlaylistIndex = -1;
            }

            if(loadedPlaylist.isValidIndex(servicePlaylistIndex))
               loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
         }

         // The loaded playlist takes over the service's playback state before the service switches
         // to it.
         loadedPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private void showToast(String text)
   {
      // Empty or null text shows nothing.
      if(text == null || text.length() == 0)
         return;

      if(toast == null)
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast == null)
         return;

      toast.setText(text);
      toast.show();
   }

   private void startBlinking()
   {
      if(blinkTimer != null)
         blinkTimer.start();
   }

   private void stopBlinking()
   {
      // Stopping needs the time view as well, and leaves it visible so blinking never ends in the
      // hidden phase.
      if(blinkTimer != null && currentTimeView != null)
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void saveListPosition()
   {
      if(layoutManager == null)
         return;

      // The first fully visible row, or 0 when none is fully visible (empty list or a row taller
      // than the screen).
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if(index == RecyclerView.NO_POSITION)
         index = 0;

      // getPreferences uses a file private to this activity class. commit writes synchronously
      // before returning.
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if(settings == null)
         return;

      SharedPreferences.Editor editor = settings.edit();
      if(editor == null)
         return;

      editor.putInt("listIndex", index);

      if(playlist != null)
      {
         // playerState must be non-null here because name() is called on it.
         editor.putString("playerState", playlist.playerState.name());
         editor.putInt("currentTrack", playlist.getCurrentIndex());
      }

      editor.commit();
   }

   private void restoreListPosition()
   {
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if(settings == null)
         return;

      // Only the scroll index is read back here; a missing value scrolls to 0.
      int index = settings.getInt("listIndex", 0);

      if(layoutManager != null)
         layoutManager.scrollToPosition(index);
   }

   private SharedPreferences getAudioPreferences()
   {
      // A named preferences file for the shuffle and repeat modes, separate from the per-activity
      // file used for the list position.
      return getSharedPreferences("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioActivity", Context.MODE_PRIVATE);
   }

   private void updateModeIcons()
   {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      int tintColor;

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null)
      {
         // SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current
         // drawable and tints it with the primary color, so "on" is marked only by color.
         switch(shuffleMode)
         {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               tintColor = accentColor;
               break;

            case SHUFFLE:
               tintColor = primaryColor;
               break;

            default:
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      SharedPreferences settings;
      SharedPreferences.Editor editor;

      // Applies the mode to this playlist and reshuffles it when shuffle is turned on.
      if(playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if(servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service's playlist is reshuffled only when it does not already share its shuffle
         // with this playlist, or when there is no local playlist.
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist != null ? !servicePlaylist.sharesShuffleWith(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);

      settings = getAudioPreferences();
      if(settings != null)
      {
         editor = settings.edit();
         if(editor != null)
         {
            // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      int tintColor;

      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null)
      {
         // OFF shows the repeat icon in accent, ONE_TRACK the repeat-one icon in primary, and
         // ALL_TRACKS the repeat icon, which the shared setColorFilter after the switch tints with
         // primary.
         switch(repeatMode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               tintColor = accentColor;
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               tintColor = primaryColor;
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
               tintColor = primaryColor;
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      SharedPreferences settings;
      SharedPreferences.Editor editor;

      // The service, the playlist, the icon and the saved REPEAT_MODE preference are all updated,
      // so the mode survives restarts.
      if(audioService != null)
         audioService.setRepeatMode(repeatMode);

      if(playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIcon(repeatMode);

      settings = getAudioPreferences();
      if(settings != null)
      {
         editor = settings.edit();
         if(editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(toastMessage != null && toastMessage.length() > 0)
         showToast(toastMessage);
   }

   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      String mode;
      Playlist.ShuffleMode shuffleMode;
      SharedPreferences settings;

      shuffleMode = null;
      settings = getAudioPreferences();
      if(settings != null)
      {
         // A missing key yields SEQUENTIAL. A stored name that is not a constant makes valueOf
         // throw IllegalArgumentException. null is returned only when no preferences object
         // exists.
         mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(mode);
      }

      return shuffleMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // Because the saved value is nearly always present, the playlist, then the service, then
      // SEQUENTIAL fallback applies only when preferences are unavailable.
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

      if(shuffleMode == null)
      {
         if(playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      String mode;
      Playlist.RepeatMode repeatMode;
      SharedPreferences settings;

      repeatMode = null;
      settings = getAudioPreferences();
      if(settings != null)
      {
         // A missing key yields OFF, with the same valueOf rule as the shuffle mode.
         mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(mode);
      }

      return repeatMode;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

      if(repeatMode == null)
      {
         if(playlist != null)
            repeatMode = playlist.repeatMode;
         else if(audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Pause is visible only when playing while the service holds this playlist; otherwise play
      // is visible. Exactly one of the two is shown whenever both exist.
      boolean activePlaylist = isPlaying && isCurrentPlaylistPlaying();

      if(playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if(playButton != null)
      {
         if(activePlaylist)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if(pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if(pauseButton != null)
      {
         if(activePlaylist)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   void showTrackInfo(final AudioItem item, final ListenerStats stats)
   {
      // Called by the fetch callbacks. It clears the pending fetch first, then on the handler's
      // thread closes the progress dialog, fills the info fields, resets the scroll offset and
      // shows the info dialog.
      pendingTask = null;
      pendingItem = null;

      if(handler != null)
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               removeDialog(DIALOG_PROGRESS);
               setTrackInfo(item, stats);
               scrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               differsFromLastFailedUrl(item.uri);
            }
         });
      }
   }

   private void setTrackInfo(AudioItem item, ListenerStats stats)
   {
      String shoutcastText;

      // Statistics are used only when the object is not the one ListenerStats.empty() returns. The
      // title gains the current song after two line separators; for example, title A and song B
      // give A, a blank line, then B.
      if(stats != null && stats != ListenerStats.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = stats.getSongTitle().length() > 0
               ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
         // A nonzero status is shown as online and 0 as offline. Each statistic goes on its
         // own line below.
         shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + lineSeparator
               + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
               + lineSeparator
               + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
               + lineSeparator
               + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
               + lineSeparator
               + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }

      trackInfoShoutcast = shoutcastText;
      // Artist, album and year are always cleared, so the dialog hides those rows; the description
      // comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   private String describeNowPlaying(AudioItem item)
   {
      // Builds title, optional details in parentheses, then the public uri. For example, title
      // Talk with album Vol 1 gives Talk (Vol 1), and artist X with album Vol 1 gives Talk (X, Vol
      // 1). With no title, only the uri is used. The result is wrapped in the listening_to string.
      String itemDescription = "";

      if(item != null)
      {
         String itemText = item.title;
         if(itemText != null && itemText.length() > 0)
         {
            final String itemArtist = item.artist;
            final String itemAlbum = item.album;
            final String itemYear = item.year;
            final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
            final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
            final boolean hasYear = itemYear != null && itemYear.length() > 0;

            if(hasArtist || hasAlbum || hasYear)
            {
               itemText += " (";
               if(hasArtist)
               {
                  itemText += itemArtist;
                  if(hasAlbum)
                     itemText += ", " + itemAlbum;
                  if(hasYear)
                     itemText += ", " + itemYear;
               }
               else if(hasAlbum)
               {
                  itemText += itemAlbum;
                  if(hasYear)
                     itemText += ", " + itemYear;
               }
               else if(hasYear)
               {
                  itemText += itemYear;
               }
               itemText += ")";
            }

            itemDescription = itemText;
            if(item.hasPublicUri())
            {
               if(itemDescription.length() > 0)
                  itemDescription += " ";
               itemDescription += item.uri;
            }
         }
         else
         {
            final String itemUrl = item.uri;
            if(itemUrl != null && itemUrl.length() > 0)
               itemDescription = item.uri;
         }
      }

      return getString(R.string.listening_to, itemDescription);
   }

   /**
    * Reconciles cache records with the playlist and the playback service in the background and
    * returns whether anything changed. owner must be set before execute, because doInBackground
    * dereferences it without a check.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio628613 owner;

      @Override
      protected final Object doInBackground(Object[] args)
      {
         boolean changed = false;

         if(owner.playlist != null && owner.cacheService != null)
         {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

            if(owner.audioService != null)
            {
               // The service's current item counts only when the service holds this playlist;
               // otherwise an empty item is matched, so no track counts as current.
               boolean sameActivePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               AudioItem currentItem = sameActivePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

               int count = owner.playlist.size();
               // Stops early once the task is cancelled.
               for(int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if(item == null)
                     continue;

                  final String url = item.uri;
                  final boolean currentTrack = item.isSameTrack(currentItem);

                  if(owner.cacheService.hasItem(url))
                  {
                     final CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                     // A record marked cached loses the mark when caching is disabled or its
                     // file is gone.
                     if(cacheItem.cached)
                     {
                        if(!(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)))
                        {
                           owner.cacheService.setItemFlag(url, false);
                           changed = true;
                        }
                     }
                     else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))
                        {
                           // Restore the cached flag
                           owner.cacheService.setItemFlag(url, true);
                        }
                        else
                        {
                           // The cached file is gone.
                           owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                     }

                     final CacheItem.CacheState cacheState = cacheItem.state;
                     // QUEUED items are enqueued again when auto download is on and the item is
                     // cacheable and not live. PLAYING or STREAMING records that are not the
                     // service's current track are marked STOPPED.
                     if(prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        if(item.isCacheable() && !item.type.isLiveStream())
                           owner.cacheService.enqueueDownload(item.uri);
                     }
                     else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                           && (!sameActivePlaylist || !currentTrack))
                     {
                        owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current track is set to STREAMING, PLAYING or PAUSED from the service
                  // state; in any other state it is left as it is.
                  if(sameActivePlaylist && currentTrack)
                  {
                     CacheItem.CacheState newState;
                     if(owner.audioService.isPlaying())
                     {
                        if(owner.audioService.isStreaming())
                           newState = CacheItem.CacheState.STREAMING;
                        else
                           newState = CacheItem.CacheState.PLAYING;
                     }
                     else if(owner.audioService.isPaused())
                        newState = CacheItem.CacheState.PAUSED;
                     else
                        continue;

                     owner.cacheService.setItemState(url, newState);
                     changed = true;
                  }
               }
            }
            else
            {
               // Without a service, only the cached flags are reconciled, using the same rules as
               // above. changed is set for every item that reaches the end of the loop, which is
               // one that was updated.
               int count = owner.playlist.size();
               for(int i = 0; i < count && !isCancelled(); ++i)
               {
                  AudioItem item = owner.playlist.getItem(i);
                  if(item == null)
                     continue;

                  final String url = item.uri;

                  if(!owner.cacheService.hasItem(url))
                     continue;

                  final CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                  if(cacheItem.cached)
                  {
                     if(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))
                        continue;

                     owner.cacheService.setItemFlag(url, false);
                  }
                  else
                  {
                     if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        continue;

                     if(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))
                     {
                        // Restore the cached flag
                        owner.cacheService.setItemFlag(url, true);
                     }
                     else
                     {
                        // The cached file is gone.
                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                     }
                  }

                  changed = true;
               }
            }
         }

         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         // The list is redrawn only for a completed, uncancelled run that changed something.
         if(!isCancelled() && changed && owner.recyclerView != null)
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }

   /**
    * The track info texts shown by the dialog; they are saved and restored across recreation.
    * scrollY is the dialog's scroll offset.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int scrollY;
   /**
    * A non-null pendingTask and pendingItem mean a track info fetch is running. lastFailedUrl is
    * volatile so a write from another thread is seen by the main thread.
    */
   InfoTask pendingTask;
   AudioItem pendingItem;
   volatile String lastFailedUrl;

   private boolean retainingInstance;
   /**
    * progressPending records a spinner requested before the refresh menu item existed.
    */
   private boolean progressPending;
   private boolean autoPlayPending;
   /**
    * -1 means no autoplay track was requested.
    */
   private int autoPlayTrack = -1;
   private View trackInfoView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar progressBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private MenuItem refreshMenuItem;

   /**
    * Phase flag for the paused-time blink, flipped on each tick.
    */
   private boolean blinkVisible = false;

   private boolean shareMenuEnabled = true;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;

   /**
    * -1 in both means no ring tone request is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // After taking the service from the binder, refreshes the display, blinks when paused on
         // this playlist, then reconciles playlists. A service with an empty playlist takes this
         // one; a service with the same playlist has its instance adopted here and by the adapter,
         // so both share one object. Autoplay requests run last.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         refreshPlaybackUi();

         if(audioService != null && isCurrentPlaylistPlaying()
               && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();

         if(playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else if(playlist.isSameAs(servicePlaylist))
            {
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if(adapter != null)
                  adapter.setPlaylist(servicePlaylist);
            }

            if(autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // Sets audio_cache.dat as the service's current file and calls mergeAndDelete with this
         // activity's own cache file name.
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         cacheService.setCurrentFile("audio_cache.dat");

         cacheService.mergeAndDelete("Audio628613_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // cacheLoader is dropped along with the bound flag.
         cacheLoader = null;
      }
   };

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before playlist is replaced, so it compares the service with the old
            // playlist. It is true when the service has no playlist or the same one.
            boolean sameActivePlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager's playlist replaces the local one with the saved modes applied, is
            // aligned with the service, shown, saved again, given to the service if it was on the
            // old playlist, and then drawn.
            Playlist loadedPlaylist = Audio628613_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               // Take the playlist loaded by the playlist manager.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               updateModeIcons();

               savePlaylist();

               if(sameActivePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();
               if(audioService != null && isCurrentPlaylistPlaying()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  startBlinking();
            }
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A failed load starts an expansion from the resource arrays instead.
            expandPlaylist();
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Like a load, but without a save here, since expansion was started with
            // SAVE_AFTER_EXPANDING. The spinner is hidden whether or not a playlist came back.
            boolean sameActivePlaylist = audioService != null &&
                  (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio628613_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null)
            {
               // Take the playlist expanded by the playlist manager.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               updateModeIcons();

               if(sameActivePlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshAction();
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Do nothing.
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.Audio628613.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
            // ERROR_EXPANDING acts, by hiding the spinner.
            String status = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.PlaylistManager.extra.STATUS");

            if(status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch(playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
               }
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         String playbackState;

         // Every broadcast is ignored unless the service holds this playlist.
         if(!isCurrentPlaylistPlaying())
            return;

         if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.STATE_CHANGED".equals(action))
         {
            // Playing state was just changed.
            AudioService.PlaybackState state;

            playbackState = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATE");
            intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; a null or unknown name makes
            // valueOf throw.
            state = AudioService.PlaybackState.valueOf(playbackState);
            switch(state)
            {
               // Preparing shows the service's title, the pause button and a zero position.
               // Playing redraws the whole display. Paused starts the blinking time. Stopped
               // resets progress.
               case Preparing:
                  if(audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if(progressBar != null)
                     progressBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop, a real title is replaced by an empty string, while the placeholder is
                  // left as it is.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String newTitle;
            String text = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder. While the service is stopped and a real title is
            // already shown, new text is blanked instead.
            if(text != null && text.length() != 0)
            {
               if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
               {
                  if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                     text = "";
               }

               newTitle = text;
            }
            else
            {
               newTitle = getString(R.string.no_track);
            }
            setTrackTitle(newTitle);
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.POSITION_CHANGED".equals(action))
         {
            if(progressBar != null)
            {
               // A missing position extra reads as 0.
               int pos = intent.getIntExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.SEEK_POSITION", 0);
               progressBar.setProgress(pos);
               setCurrentTimeText(TimeFormat.format(pos));
            }
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.broadcast.ERROR".equals(action))
         {
            String errorText = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
            if(errorText != null)
               setTrackTitle(errorText);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   private Runnable progressUpdater = new Runnable()
   {
      public void run()
      {
         // Ends the loop when the service or seek bar is gone, and posts itself again only while
         // playing, so pausing or stopping ends the updates.
         if(audioService == null || progressBar == null)
            return;

         int position = audioService.getCurrentPosition();
         // -1 means no known position; the time then shows 0:00.
         if(position != -1)
         {
            progressBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
         }
         else
         {
            progressBar.setProgress(position);
            setCurrentTimeText("0:00");
         }

         if(audioService.isPlaying())
            progressBar.postDelayed(progressUpdater, 1000);
      }
   };

   // Toggles the current time text while playback is paused.
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      // Each tick flips the time view between visible and invisible; stopBlinking forces it
      // visible again.
      public void run()
      {
         if(currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
}

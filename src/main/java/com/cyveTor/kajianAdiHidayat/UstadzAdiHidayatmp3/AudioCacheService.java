/*
 * Runs the audio download cache as an Android service. An active AudioCacheMap holds per-URI
 * entries for the cache file named by currentFileName, and intents started here hand the work to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers, which update the active map, rebroadcast AudioCache
 * events and start follow-up work. Maps pass to the saver and loader through the static registry
 * keyed by cache file name, while the saver and loader intents carry only that name.
 * loadingFileName and savingFileName block duplicate starts, pendingDownloads and foregroundCount
 * track foreground requests, and lastChangeTime against lastSaveTime decides whether a save is
 * due.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHandle by delegating each item getter and setter to the active map. Every
 * delegate also copes with a null cacheMap, which is the state after onDestroy: setters then do
 * nothing, and getters return false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Static, so it is shared by every instance and outlives this service. The saver and loader
     * look maps up here by cache file name. It is created lazily on the first registration, so
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry rather than storing null,
     * which matters because ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename!=null && filename.length()>0) {
            if(cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps!=null) {
                if(map!=null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration has happened, or when nothing
     * is stored under that name. switchCacheFile treats a null result as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename!=null && filename.length()>0) {
            if(cacheMaps!=null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Every AudioCacheMap built in this class gets this size: the field initializer, the
     * replacement in onCreate and the fresh map in switchCacheFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles deletions that the map performs itself. Success becomes an AudioCache DELETED
     * broadcast; failure becomes an ERROR broadcast whose message includes the path. The same
     * listener is attached to maps taken from the registry, in switchCacheFile and in the merge
     * branch of the loader receiver, so deletes from those maps are reported the same way.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean result) {
            if(result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * cacheListener is declared below this line and is still null at this point, which is why
     * onCreate sets statusCallback separately.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // marks the cache as changed and forwards every item status change as a broadcast
    private CacheHandle.StatusCallback cacheListener = new CacheHandle.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Any item change advances lastChangeTime past lastSaveTime, and isModifiedSinceSave
            // then reports a pending save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.STATUS", state.name());
            intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILE", key);
            // Relies on onCreate having set localBroadcastManager, so no status change may reach
            // this callback before the service is created.
            localBroadcastManager.sendBroadcast(intent);
            if(listener!=null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Both timestamps start at 0, so nothing counts as modified until the first change. For
     * example, a change at 1000 ms followed by a SAVED result at 1500 ms means no save is due; a
     * further change at 1600 ms makes one due again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * An empty value means no cache file has been chosen yet. setCurrentFile then switches while
     * keeping the entries gathered so far, instead of saving first.
     */
    private String currentFileName = "";
    /**
     * Holds the name of a load to run once a save result arrives; the saver receiver starts that
     * load and then clears this field. startLoader clears it too when it starts the same file
     * directly, so the load is not started twice.
     */
    private String pendingLoadFileName = "";
    /**
     * Holds the file whose load is running. startLoader refuses to start that same name again
     * until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it clears the field back to
     * empty.
     */
    private String loadingFileName;
    /**
     * Holds the file whose save is running. Saver results are acted on only when their FILENAME
     * matches this field, so the result of a save that a later save replaced is ignored.
     */
    private String savingFileName;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts how many startForegroundWith calls have not been released yet; releaseForeground
     * decrements it.
     */
    private int foregroundCount;
    /**
     * Called after the STATUS_CHANGE broadcast has been sent, but only when it is non-null.
     */
    private CacheHandle.StatusCallback listener;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the URIs of downloads in flight that still hold a foreground request. The set is null
     * while empty, so isPendingDownload checks it for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Gives each bind a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Has to run before the receivers below are registered, and before any broadcast is sent,
        // because every receiver and every broadcast helper uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps have no Context of their own: they take the cache folder from here.
        AudioCacheMap.setDirectoryFrom(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" has to match the
        // one passed to NotificationCompat.Builder in getNotificationBuilder, or notifications on
        // those versions are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建 Notification Channel
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);  // disable notification light
            notificationChannel.enableVibration(false); // disable vibration
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Swaps a missing map, or the shared AudioCacheMap.emptyMap, for a real map, so the
        // setters below always write to an instance that this service owns.
        if(cacheMap==null || cacheMap==AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // Set here rather than at the field because cacheListener was still null when the cacheMap
        // field was initialized.
        cacheMap.statusCallback = cacheListener;
        // Each receiver is created and registered only once per instance, guarded by its field
        // being null; onDestroy unregisters it and resets the field to null.
        if(downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver !=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from empty means no save counts as in progress, so the first startSaver
                // call goes through.
                savingFileName = "";
            }
        }
        if(loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save so that no saver, loader or downloader
        // result can reach the service while it is being torn down.
        if(downloaderReceiver !=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before saveIfChanged runs, so the duplicate guard in
            // startSaver cannot skip this last save even when an earlier save of the same file has
            // not reported back yet.
            savingFileName = "";
        }
        if(loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map in the static registry, so the saver can still read it
        // after this service has gone.
        saveIfChanged();
        // The map may stay in the static registry after the service is destroyed, so its callbacks
        // are detached here and it can no longer call back into a dead service.
        if(cacheMap!=null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the
        // service; the other actions read their extras and call the matching method.
        String action = intent.getAction();
        if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.START")) {
            // nothing to do, the service is started
        } else if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. When both are
            // empty, startSaver ignores the request.
            if((filename==null || filename.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // when a change came after the last SAVED result.
            if(!onlyIfChanged || isModifiedSinceSave()) {
                saveCache(filename);
            }
        } else if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
            if((filename==null || filename.length()==0) && (currentFileName!=null && currentFileName.length()>0)) {
                filename = currentFileName;
            }
            // Gets the same fallback to currentFileName. startLoader ignores an empty name and a
            // file that is already loading.
            startLoader(filename);
        } else if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if(action.equals("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every call uses the same notification id, so repeated calls update one notification while
     * the counter records each request.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one foreground request, clamped at zero. The last release saves pending changes
     * and removes the notification with stopForeground(true).
     */
    private void releaseForeground() {
        --foregroundCount;
        // With two downloads running the count is 2: the first release leaves 1 and the
        // notification stays; the second release reaches 0, triggers a save if one is due and
        // removes the notification.
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Does nothing for an empty name, a null map or a file whose save is already running. A
     * different name replaces savingFileName, so the result of the earlier save will no longer
     * match.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0 && cacheMap!=null) {
            if(!filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered before the saver starts, so the saver can find it through
                // getCacheMap under the same name.
                AudioCacheService.registerCacheMap(filename, cacheMap);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
                savingFileName = filename;
                // ContextCompat uses startForegroundService from API 26 on and plain startService
                // below that.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Unlike startSaver, this registers no map; the loaded data comes back through a LOADED
     * broadcast, which AudioCacheLoaderReceiver passes to switchCacheFile.
     */
    final void startLoader(String filename) {
        if(filename!=null && filename.length()>0) {
            if(!filename.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loaderIntent);
                // Clears a pending load for the same file so the saver receiver does not start it
                // a second time after a save finishes.
                if(filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Makes the map registered for filename the active one. With nothing registered, a fresh empty
     * map, or on the first switch the active one, is registered and the loader started. When
     * LOADED arrives for the current file this runs again and then takes the registered branch,
     * which merges the entries of the first switch's map into the loaded ones. currentFileName
     * changes at once in both branches, even while the file is still loading.
     */
    private void switchCacheFile(String filename, boolean keepEntries) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        if(newMap==null) {
            // With keepEntries true the existing map object is reused and registered under the new
            // name, so entries added before any file was chosen are kept.
            if(!keepEntries) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener); // stays empty until the loader has loaded the file
            }
            cacheMap.statusCallback = cacheListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteCallback = deleteListener;
            newMap.statusCallback = cacheListener;
            // The identity check skips merging a map into itself. Only the first switch
            // (keepEntries true) or a finished load carries the old entries over.
            if(keepEntries && cacheMap!=null && newMap!=cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            // The map that was active before is dropped here without being saved; setCurrentFile
            // saves it before switching whenever a file was already current.
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. Returns false when there is no map, the URI is empty, or CacheSettings
     * forbids downloads.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // A URI that is already in flight returns at once, so a repeated request takes no second
        // foreground request and starts no second download.
        if(isPendingDownload(fromUri)) {
            return true;
        }
        if(cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            // check if we already have the file in cache
            if(!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getCachedFilePath(fromUri);
                // An entry marked cached whose file has disappeared falls through and is
                // downloaded again.
                if(new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if(CacheSettings.isDownloadAllowed()) {
                // Takes one foreground request per started download. DOWNLOADED, CANCELLED and
                // ERROR broadcasts, or the updater results, give it back through releaseForeground
                // once the URI is pending or belongs to the current file.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the folder already exists; the result is not checked,
                // since the downloader writes to TO_PATH inside this folder.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs(); // ensure directory is created
                // The temporary path is stored as the entry's download path, while TO_PATH passes
                // the final cached path to the downloader.
                String tempPath = cacheMap.getTempPath(fromUri);
                cacheMap.setDownloadPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH", cacheMap.getCachedFilePath(fromUri));
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that is current now. The receiver compares
                // it with currentFileName, so a download finishing after a switch is handed to
                // AudioCacheUpdater for that file.
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if(pendingIntent != null) {
                    intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // Overwrite was already handled above: when it was false and the file existed, the
                // method returned before reaching this point.
                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.OVERWRITE", false); // we already checked
                // A response typed as text/html is listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Recorded only after the service start, and only on this path, so exactly this
                // branch adds the URI that later results remove.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain queueing: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only entries in QUEUED or DOWNLOADING state are cancelled. The state here stays as it is; it
     * changes when the downloader answers with a CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if(cacheMap==null || fromUri==null || fromUri.length()==0) {
            return;
        }
        CacheItem.CacheState cacheState = cacheMap.getState(fromUri);
        if(cacheState!=CacheItem.CacheState.QUEUED && cacheState!=CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns true whenever the key is cached and downloads are allowed, even when the path is
     * empty and nothing is deleted. Returns false for a missing map, an empty key, an uncached
     * key, or when downloads are not allowed.
     */
    public final boolean deleteCachedFile(String key) {
        if(cacheMap==null || key==null || key.length()==0 || !CacheSettings.isDownloadAllowed()) {
            return false;
        }
        if(cacheMap.isCached(key)) {
            final String path = cacheMap.getCachedFilePath(key);
            if(path!=null && path.length()>0) {
                File deleteFile = new File(path);
                if(deleteFile.exists()) {
                    // The deletion runs through FileDeleteTask and reports back later. The
                    // callback reads cacheMap when it runs, so after a switch it updates the map
                    // that is active at that time.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean success) {
                            if(success) {
                                cacheMap.setFlag(key, false);
                                // After deletion the entry goes back to READY with its cached flag
                                // cleared, rather than being removed from the map.
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // When the file is already gone, the entry is reset right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Stored as "notfound_"+filename in the "AudioCacheService" preferences, and apply() writes
     * in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; a missing key reads as false. No method in this
     * class removes the flag, so once a name is marked, mergeAndDelete skips it from then on.
     */
    private static boolean isNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs!=null) {
                return prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return false;
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if(cacheMap!=null) {
            cacheMap.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemBytes(String fromUri, int progressBytes) {
        if(cacheMap!=null) {
            cacheMap.setBytes(fromUri, progressBytes);
        }
    }

    @Override
    public final void setItemBytesState(String fromUri, int progressBytes, CacheItem.CacheState state) {
        if(cacheMap!=null) {
            cacheMap.setBytesState(fromUri, progressBytes, state);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if(cacheMap!=null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if(cacheMap!=null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if(cacheMap!=null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if(cacheMap!=null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachedFilePath(String fromUri) {
        if(cacheMap!=null) {
            return cacheMap.getCachedFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getDownloadPath(String fromUri) {
        if(cacheMap!=null) {
            return cacheMap.getDownloadPath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if(cacheMap!=null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * An empty name is ignored and the current name is a no-op. The first choice keeps the
     * collected entries; later switches save the old file first. Example: starting from "" and
     * calling with "a" registers the existing map as "a" and starts its loader; a later call with
     * "b" saves "a", then registers a fresh empty map as "b" and loads "b".
     */
    @Override
    public final void setCurrentFile(String filename) {
        if(filename.length()>0) {
            if(cacheMap!=null) {
                if(filename.equals(currentFileName)) {
                    return;
                }
                if(currentFileName==null || currentFileName.length()<=0) {
                    switchCacheFile(filename, true);
                    return;
                }
                // saveCurrent registers the old map under its own name, so the saver can read it
                // and a later switch back can find it in the registry.
                saveCurrent();
            }
            // When cacheMap is null, this is reached without saving anything, because there is no
            // map to save.
            switchCacheFile(filename, false);
        }
    }

    /**
     * Saves the active map under currentFileName. startSaver ignores the call when that name is
     * still empty.
     */
    private void saveIfChanged() {
        if(isModifiedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveCurrent() {
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    /**
     * Always saves the active map, even when filename names a different cache file; SAVE_CACHE
     * with an explicit FILENAME therefore writes the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Loads another cache file so that it can be folded into the active map. Names already marked
     * not found and the current file are skipped. This load does not touch loadingFileName, so it
     * does not pass the duplicate guard and is not blocked by it.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if(filename.length()>0) {
            if(isNotFound(this, filename)) {
                return;
            }
            if(!filename.equals(currentFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
                loaderIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Uses strict comparison, so a change and a save result stamped in the same millisecond count
     * as already saved.
     */
    private boolean isModifiedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and then reused, so each setContentText or setProgress call
     * changes what later builds show.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE; receivers must not count on
     * either being present.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily. Adding a URI that is already present changes nothing, so one URI
     * never holds two entries.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The set is reset to null once it empties, which keeps the idle state the same as before the
     * first download.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * A null key or a null set gives false without a lookup.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", from);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", from);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", from);
        intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into map state, notification progress, foreground releases
     * and AudioCache broadcasts, for downloads started for the current file or already known to
     * the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            String audioCacheFilename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUDIO_CACHE_FILENAME");
                // This is false for a download started while another cache file was current. Such
                // a download is handled here only if the active map already has its URI.
                boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
                // The nested negations test the actions in order: ERROR in the innermost block,
                // then CANCELLED, PROGRESS and DOWNLOADED, while DOWNLOADING falls through to the
                // code at the end. Any other action returns in the innermost block.
                if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                    if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                        if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.PROGRESS").equals(action)) {
                            if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.CANCELLED").equals(action)) {
                                if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.FileDownloader.broadcast.ERROR").equals(action)) {
                                    return;
                                }
                                String fromUri = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
                                if (fromUri == null || fromUri.length() <= 0) {
                                    return;
                                }
                                // The entry's state and the error broadcast are applied when the
                                // download was started for the current file or the active map
                                // already knows the URI.
                                if (isCurrent || cacheMap.contains(fromUri)) {
                                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                                    String errorMessage = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE");
                                    if (errorMessage == null || errorMessage.length() <= 0) {
                                        broadcastError();
                                    } else {
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.ERROR_MESSAGE", errorMessage);
                                        errorIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILE", fromUri);
                                        localBroadcastManager.sendBroadcast(errorIntent);
                                    }
                                }
                                // Only a download that is current or still pending gives back a
                                // foreground request, also after a switch to a cache file without
                                // the URI. This keeps the decrements matched with
                                // startForegroundWith.
                                if (isCurrent || isPendingDownload(fromUri)) {
                                    removePendingDownload(fromUri);
                                    releaseForeground();
                                }
                                return;
                            }
                            String fromUri = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
                            if (fromUri == null || fromUri.length() <= 0) {
                                return;
                            }
                            // A cancelled download keeps its entry with state CANCELLED; the entry
                            // is not removed.
                            if (isCurrent || cacheMap.contains(fromUri)) {
                                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                            }
                            if (isCurrent || isPendingDownload(fromUri)) {
                                removePendingDownload(fromUri);
                                releaseForeground();
                            }
                            return;
                        }
                        String fromUri = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
                        if (fromUri == null || fromUri.length() <= 0) {
                            return;
                        }
                        if (isCurrent || cacheMap.contains(fromUri)) {
                            // Missing byte counts read as 0. setProgress takes ints, so the long
                            // values are narrowed below; values up to Integer.MAX_VALUE pass
                            // through unchanged.
                            long progressBytes = receivedIntent.getLongExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PROGRESS_BYTES", 0);
                            long totalBytes = receivedIntent.getLongExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TOTAL_BYTES", 0);
                            String toPath = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH");
                            String filename = "";
                            if(toPath!=null) {
                                // Shows only the last path segment. For example
                                // "/files/cache/talk.mp3" gives "talk.mp3"; a path that uses only
                                // backslashes is split on those instead, and a path with neither
                                // separator is shown whole.
                                int index = toPath.lastIndexOf('/');
                                if(index<0) {
                                    index = toPath.lastIndexOf('\\');
                                }
                                if(index>=0) {
                                    filename = toPath.substring(index+1);
                                } else {
                                    filename = toPath;
                                }
                            }
                            Notification notification = getNotificationBuilder().setContentText(
                                    filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            // Uses the same id as startForegroundWith, so the progress replaces
                            // the foreground notification instead of adding a second one.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                        return;
                    }
                    String fromUri = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isCurrent || cacheMap.contains(fromUri)) {
                            String toPath = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH");
                            // Sets the cached flag before the state change, so listeners reacting
                            // to DOWNLOADED already see the entry as cached.
                            cacheMap.setFlag(fromUri, true);
                            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            boolean autoPlay = receivedIntent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
                            if(autoPlay) {
                                PendingIntent pendingIntent = receivedIntent.getParcelableExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT");
                                if(pendingIntent != null) {
                                    try {
                                        // A cancelled PendingIntent is ignored; the download still
                                        // counts as done.
                                        pendingIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                        // ignore
                                    }
                                }
                            }
                            // Must be read before removePendingDownload; after the removal
                            // isPendingDownload would be false and the foreground request would
                            // never be released.
                            boolean foregroundRequest = isCurrent || isPendingDownload(fromUri);
                            removePendingDownload(fromUri);
                            broadcastDownloaded(fromUri, toPath);
                            if (foregroundRequest) {
                                releaseForeground();
                            }
                        }
                        // When the active map also knows the URI, it was updated above and the
                        // updater runs as well. Because the pending entry was already removed
                        // then, the updater's SAVED result finds nothing pending and does not
                        // release a second time.
                        if (!isCurrent) {
                            // the download belongs to another cache file, let the updater record it there
                            String toPath = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH");
                            if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                                Intent intent = new Intent(
                                    "com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                                if (receivedIntent != null) {
                                    // All extras of the downloader broadcast are copied, including
                                    // AUTOPLAY and AUTOPLAY_INTENT, so the updater result can
                                    // trigger autoplay. The three extras below then set the keys
                                    // the updater reads.
                                    intent.putExtras(receivedIntent.getExtras());
                                }
                                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.KEY", fromUri);
                                intent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, intent);
                            }
                        }
                    }
                    return;
                }
                String fromUri = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The URI is added to the pending set again, which changes nothing when
                        // download() already added it.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        String toPath = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH");
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
        }
    }

    /**
     * Acts only on results whose FILENAME matches savingFileName. Each matching result clears the
     * guard and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.SAVED").equals(action)) {
                if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                    if(("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheSaver.broadcast.ERROR").equals(action)) {
                        String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
                        if (filename != null && filename.equals(savingFileName)) {
                            // The error broadcast carries no file name and no message, and
                            // lastSaveTime is not advanced, so the changes still count as unsaved.
                            AudioCacheService.this.broadcastError();
                            savingFileName = "";
                            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                                startLoader(pendingLoadFileName);
                                pendingLoadFileName = "";
                            }
                        }
                    }
                    return;
                }
                String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
            String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
            if (filename != null && filename.equals(savingFileName)) {
                // The save time is taken when the result arrives, so isModifiedSinceSave stays
                // false until a later status change.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    startLoader(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles loader results for normal loads, which must match loadingFileName or
     * currentFileName, and for merge-and-delete loads, which are recognized by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.LOADED").equals(action)) {
                if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                    if(("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                        String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
                        boolean mergeAndDelete = receivedIntent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.MERGE_AND_DELETE", false);
                        // A merge source that does not exist is marked, so later mergeAndDelete
                        // calls for that name return early. A normal load failure only clears the
                        // guard and reports an error.
                        if(mergeAndDelete) {
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    } else if(("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheLoader.broadcast.ERROR").equals(action)) {
                        String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
                        boolean mergeAndDelete = receivedIntent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.MERGE_AND_DELETE", false);
                        // Errors from merge loads are dropped without a broadcast, and the file is
                        // not marked, so mergeAndDelete may try the same name again.
                        if(!mergeAndDelete) {
                            if (filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    }
                    return;
                }
                String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFileName = "";
                return;
            }
            String filename = receivedIntent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.FILENAME");
            if(filename!=null && filename.length()>0) {
                boolean mergeAndDelete = receivedIntent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    // Skipped when the merged file has become the current one. It is also skipped
                    // when the loader registered no map under that name, and then nothing is
                    // deleted or marked.
                    if (!filename.equals(currentFileName)) {
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                        if(loadedMap!=null) {
                            loadedMap.deleteCallback = deleteListener;
                            loadedMap.statusCallback = cacheListener;
                            // The active entries are merged into the loaded map, and the loaded
                            // map then becomes the active one for currentFileName.
                            if(loadedMap!=cacheMap && cacheMap!=null) {
                                loadedMap.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedMap;
                            // Re-registers under the current name so the registry and the next
                            // save see the merged map; an empty currentFileName makes this a
                            // no-op.
                            registerCacheMap(currentFileName, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is deleted.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if(file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean success) {
                                        // no callback message
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Marks the name so the deleted file is not merged again, and removes
                            // it from the registry so the map is kept only under the current name.
                            markNotFound(AudioCacheService.this, filename);
                            if(cacheMaps!=null) {
                                cacheMaps.remove(filename);
                            }
                            // Marks the merged map as changed so saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else if (filename.equals(currentFileName)) {
                    // With keepEntries true, entries added while the file was loading are merged
                    // into the loaded map.
                    switchCacheFile(filename, true);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The loaded map counts as modified, so the next saveIfChanged writes it back
                    // even when nothing else changed.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after a switch to another
     * cache file. It releases foreground requests for URIs still pending and completes autoplay
     * and the DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                if (!("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                    if (("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                        String fromUri = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.KEY");
                        if (fromUri != null && fromUri.length() > 0) {
                            // A URI whose request was already released by the downloader receiver
                            // is no longer pending, so it is not released a second time.
                            if (isPendingDownload(fromUri)) {
                                removePendingDownload(fromUri);
                                releaseForeground();
                            }
                        }
                    }
                    return;
                }
                String fromUri = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    releaseForeground();
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
                String path = intent.getStringExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY", false);
                if(autoPlay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.extra.AUTOPLAY_INTENT");
                    if(pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }
                // Read before the removal on the next line, for the same reason as in the
                // downloader receiver.
                boolean foregroundRequest = isPendingDownload(fromUri);
                removePendingDownload(fromUri);
                // Sent even when the URI was not pending, so listeners learn of the finished
                // download whenever the updater saves it.
                broadcastDownloaded(fromUri, path);
                if (foregroundRequest) {
                    releaseForeground();
                }
            }
        }
    }
}

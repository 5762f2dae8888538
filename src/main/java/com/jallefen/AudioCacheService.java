/*
 * Keeps a map of cached audio items keyed by their source URI and hands all slow work to separate
 * worker services for downloading, loading, saving and updating, then reacts to their local
 * broadcasts. Callers use either the intent actions in onStartCommand or the bound AudioCacheApi
 * methods, and both act on the current AudioCacheMap, whose status listener stamps changedTime and
 * rebroadcasts every change. A process-wide static registry maps cache filenames to maps, so a
 * worker given only a filename can find the map it should save or fill. Downloads run under one
 * shared foreground notification counted by foregroundCount, and unsaved changes are written when
 * that count returns to zero. savingFilename and loadingFilename hold the save or load in
 * progress, so a second request for the same file is ignored until the worker's result broadcast
 * clears the field.
 */
package com.jallefen;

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
 * The service is both started and bound: onStartCommand handles the ACTION_ constants below,
 * onBind hands out a LocalBinder over this instance, and onUnbind returning true asks the system
 * to call onRebind on later binds.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are recognised but trigger no work.
     */
    static final String ACTION_START = "com.jallefen.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.jallefen.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.jallefen.AudioCache.action.LOAD_CACHE";
    static final String ACTION_DOWNLOAD = "com.jallefen.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.jallefen.AudioCache.action.DELETE";
    static final String ACTION_SET_ITEM = "com.jallefen.AudioCache.action.SET_ITEM";

    /**
     * Actions this service broadcasts through LocalBroadcastManager. Each one carries
     * CATEGORY_DEFAULT, so a receiver's IntentFilter must also list that category or it will not
     * match.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.jallefen.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADED = "com.jallefen.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.jallefen.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.jallefen.AudioCache.broadcast.DELETED";
    public static final String ACTION_SAVED = "com.jallefen.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.jallefen.AudioCache.broadcast.LOADED";
    public static final String ACTION_STATUS_CHANGE = "com.jallefen.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_CANCELLED = "com.jallefen.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.jallefen.AudioCache.broadcast.ERROR";

    /**
     * Extra keys. EXTRA_FROM_URI carries an item key, which is the download URI. EXTRA_FILE
     * carries an item key in status and error broadcasts, or an empty string for the generic
     * error.
     */
    public static final String EXTRA_FILENAME = "com.jallefen.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.jallefen.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.jallefen.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.jallefen.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.jallefen.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.jallefen.extra.OVERWRITE";
    public static final String EXTRA_FILE = "com.jallefen.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.jallefen.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.jallefen.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.jallefen.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.jallefen.extra.MERGE_AND_DELETE";

    /**
     * The "notfound_" + filename boolean in these preferences marks a cache file that a
     * merge-and-delete load has already consumed or could not find, so mergeAndDelete skips it
     * afterwards.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Static, so entries belong to the process and outlive any one service instance; it is created
     * lazily by the first registerCacheMap call with a non-empty filename.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Keys whose download was handed to FileDownloader or reported DOWNLOADING by it. The field
     * goes back to null once its last key is removed, and download() consults it to drop duplicate
     * requests.
     */
    private Set<String> downloadingUris;
    /**
     * Internal listener attached to every map this service adopts; it fans each change out to a
     * broadcast and to the optional external listener.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Turns deletions reported by the map into DELETED broadcasts, or into ERROR broadcasts
     * carrying a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Each of the four receivers is registered in onCreate only when its field is null, and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Size argument passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The map for currentFilename. switchCurrent and merge-and-delete loads replace it, and
     * onDestroy sets it to null, which is why every API method checks for null first.
     */
    private AudioCacheMap cacheMap;

    /**
     * Name of the cache file the current map belongs to; it stays empty until setCurrentFile. It
     * is the default for SAVE and LOAD requests and is stamped on each download, so results can be
     * matched to the right cache.
     */
    private String currentFilename = "";

    /**
     * Cache file of the save in progress, or empty when there is none. startSaver refuses to start
     * a second save of the same name until a saver broadcast clears it.
     */
    private String savingFilename;

    /**
     * When the save in progress started. Changes after it may be missing from the saved file.
     */
    private long savingTime;

    /**
     * Cache file of the load in progress, or empty when there is none. loadCache ignores a request
     * for the name already being loaded.
     */
    private String loadingFilename;

    /**
     * A cache file to load once the running save ends. Each of the saver's SAVED, CANCELLED and
     * ERROR paths loads it and then clears it.
     */
    private String pendingFilename = "";

    /**
     * Copied from savingTime when a save is reported SAVED, so it marks the moment the saved
     * snapshot was taken.
     */
    private long savedTime;

    /**
     * Time of the last status change or merge. hasChanged compares it with savedTime.
     */
    private long changedTime;

    /**
     * Optional external listener; when it is null, status changes are only broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    private NotificationManager notificationManager;

    /**
     * Built once and reused, so progress updates rewrite the same foreground notification rather
     * than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * One increment per download() call that passes the duplicate check. Each terminal event for a
     * tracked download decrements it, and so does a call that hands off no download. At zero,
     * pending changes are saved and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * Runs before the Context is attached, so it only creates objects. The listeners call
     * getString and broadcast later, when they fire after onCreate.
     */
    public AudioCacheService() {
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    String error = getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(key, error);
                }
            }
        };
        // A map exists from construction on; onCreate replaces it only when it is null or the
        // shared EMPTY map.
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Every status change stamps changedTime, which makes hasChanged() true until a save
        // started after it is SAVED. It is then broadcast and passed to the optional in-process
        // listener.
        statusListener = new AudioCacheApi.StatusListener() {
            @Override
            public void onStatusChanged(String itemKey, CacheItem.Status status) {
                changedTime = System.currentTimeMillis();
                broadcastStatusChange(itemKey, status);
                if (listener != null) {
                    listener.onStatusChanged(itemKey, status);
                }
            }
        };
    }

    /**
     * Saves the current map under currentFilename only when hasChanged() is true. Before a current
     * file is set the name is empty, and startSaver then does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new LocalBinder wrapping this service, so a client calls the
        // AudioCacheApi methods directly on this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before any receiver is registered or any broadcast is sent below.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses, and the channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map from the registry or the constructor is kept; only a missing or shared EMPTY map
        // is replaced, and the status listener is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Listens for FileDownloader progress and results. The filter adds CATEGORY_DEFAULT so
        // broadcasts that carry that category still match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jallefen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jallefen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jallefen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jallefen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jallefen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for AudioCacheSaver results; savingFilename is reset so a fresh instance does
        // not treat an old name as a save in progress.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jallefen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jallefen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jallefen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Listens for AudioCacheLoader results, including the FILE_NOT_FOUND case, and resets
        // loadingFilename for the same reason.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jallefen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jallefen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jallefen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jallefen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Listens for AudioCacheUpdater results, which report downloads recorded into a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jallefen.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jallefen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jallefen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result can reach this instance while its
        // state is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save starts after the saver receiver is gone, so this instance never sees its
        // SAVED result and never updates savedTime.
        saveIfChanged();

        // Listeners are detached because the map can still be held in the static registry, and its
        // callbacks must not reach a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only delegates to the superclass; cached entries are not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads its own extras; an unknown action does nothing and still returns
        // START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An absent or empty EXTRA_FILENAME falls back to currentFilename. If both are empty,
            // saveCache later ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED the save is skipped unless a status changed after the
            // last completed save started.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saves; loadCache ignores an empty or null name and a name that
            // is already loading.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The key is the source URI. A null key passes the duplicate check in download() but
            // then fails its key check, so the call returns false.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // deleteItem does the work here; its boolean result is not reported back to the caller
            // of the intent.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }

        // After a process kill the system does not restart the service unless new intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means a client binding again later gets onRebind instead of a fresh
        // onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A null map removes the entry and an empty filename is ignored. For example,
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves "a" unregistered.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            // Both stores go through the ConcurrentHashMap, so a worker can call getCacheMap with
            // the same filename at any time.
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the filename is empty, the registry has not been created yet, or nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheRegistry != null
                ? cacheRegistry.get(filename) : null;
    }

    /**
     * apply() writes the flag in the background; mergeAndDelete later reads it with getBoolean and
     * the default false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once with the application context and the "audio_cache" channel. Because PROGRESS
     * updates call setContentText and setProgress on this shared builder, those values stay on it
     * for the next build() unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final String id = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), id)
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

    /**
     * Every call reuses one notification id, so one notification is shown no matter how high the
     * count climbs.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes startForegroundNotification for a download() call that hands off no download.
     */
    private void stopForegroundNotification() {
        // The count is clamped at zero, so an extra decrement cannot drive it negative and upset
        // later calls.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The map is registered under filename before the saver starts, so the saver can fetch it with
     * getCacheMap from EXTRA_FILENAME alone. savingTime is stamped first, so changes made while
     * writing stay unsaved. On API 26 and later, startForegroundService requires the saver to call
     * startForeground promptly.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the current map; the filename only selects where it is written and where it is
     * registered.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If no map is registered under filename, a fresh map (with save set, holding the outgoing
     * map's entries) becomes current at once and its contents are loaded asynchronously. The LOADED broadcast later comes back through here with
     * save set to true.
     */
    private void switchCurrent(String filename, boolean save) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            // When save is false the outgoing map is not copied into the new one; setCurrentFile
            // has already registered and saved the old map under its old name.
            if (save && oldMap != null) {
                cacheMap.mergeFrom(oldMap);
            }
            registerCacheMap(filename, cacheMap);
            // The load starts after the new map is registered, so a loader that looks the name up
            // finds this map.
            loadCache(filename);
        } else {
            // A map from the registry may have had its listeners detached by an earlier onDestroy,
            // so both are attached again here.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // Merges only into a different object; merging a map into itself would be pointless.
            if (save && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set in both branches, so when the loader's LOADED broadcast arrives with this name it
        // matches currentFilename and is accepted.
        currentFilename = filename;
    }

    /**
     * Nothing happens for an empty name or a name already loading. The loader is started as a
     * normal service, and a pending request for the same file counts as served.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }


    /**
     * Asks the loader to read another cache file so its entries can be merged into the current one
     * and the file deleted afterwards. The request is skipped for an empty name, for a file
     * already marked not found, and for the current file itself.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Example: with "a" current, setCurrentFile("b") registers and saves the map as "a", then
     * switchCurrent("b", false) adopts the registered "b" map or starts a fresh one and loads it.
     * With no current file yet, the entries gathered so far are carried into "b". With no map at
     * all, it goes straight to switchCurrent.
     */
    public final void setCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCurrent(newFilename, true);
                    return;
                }
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCurrent(newFilename, false);
        }
    }

    /**
     * True when a status changed after the start of the last completed save. Both values start
     * at 0, so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return changedTime > savedTime;
    }

    /**
     * The broadcast helpers each build a fresh intent with CATEGORY_DEFAULT and send it through
     * the local manager only, so other apps never receive them.
     */
    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_LOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent msg = new Intent();
        msg.setAction(ACTION_DOWNLOADED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ALREADY_IN_CACHE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloading(String key, String path) {
        Intent msg = new Intent();
        msg.setAction(ACTION_DOWNLOADING);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String key, String path) {
        Intent msg = new Intent();
        msg.setAction(ACTION_DELETED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FROM_URI, key);
        msg.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Despite the parameter name, callers pass an item key here; it travels as EXTRA_FILE next to
     * the message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_ERROR_MESSAGE, message);
        msg.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Generic error with no message and an empty EXTRA_FILE, used when a worker gives no details.
     */
    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * The status travels as its enum name, so receivers can turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String itemKey, CacheItem.Status status) {
        Intent msg = new Intent();
        msg.setAction(ACTION_STATUS_CHANGE);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        msg.putExtra(EXTRA_FILE, itemKey);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Without a map, getItem returns CacheItem.empty() instead of null, and the string getters
     * below return an empty string.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.get(key) : CacheItem.empty();
    }

    @Override
    public final boolean isItemAvailable(String key) {
        return cacheMap != null && cacheMap.isAvailable(key);
    }

    @Override
    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    @Override
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    @Override
    public final String getItemFileName(String key) {
        return cacheMap != null ? cacheMap.getItemFileName(key) : "";
    }

    /**
     * The setters silently do nothing after onDestroy has cleared the map.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * The set is created lazily and adding a key that is already present has no effect, so a
     * DOWNLOADING broadcast may add a key download() already added.
     */
    private void markDownloading(String key) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(key);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * False for a null key and while no download is tracked.
     */
    final boolean isDownloading(String key) {
        return downloadingUris != null && key != null && downloadingUris.contains(key);
    }

    /**
     * A duplicate returns true without touching foregroundCount. Otherwise the count is raised
     * first, and each path that hands off no download lowers it again. Example: not overwriting,
     * the item cached and its file present gives READY, ALREADY_IN_CACHE and true; a cached item
     * whose file is gone is downloaded again; no network gives false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                String toPath = cacheMap.getItemPath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }
            // The item is QUEUED and given a freshly generated path before FileDownloader starts,
            // so the path in the intent matches what the map records.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String newFilename = cacheMap.generatePath(key);
                cacheMap.setPath(key, newFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(key));
                intent.putExtra("com.jallefen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current cache filename travels with the download; FileDownloaderReceiver
                // compares it with currentFilename to decide whose map the result belongs to.
                intent.putExtra("com.jallefen.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra("com.jallefen.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller asked; the
                // overwrite flag only disables the already-in-cache shortcut above.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // HTML responses are listed as unacceptable so that an error page is not saved as
                // audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.jallefen.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // The key is tracked only after the downloader has been started, so a failure
                // inside startService leaves it untracked.
                markDownloading(key);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The status changes later, when
     * FileDownloader's CANCELLED broadcast reaches the receiver below.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.jallefen.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.jallefen.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.jallefen.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Requires a network connection and a cached item; otherwise it returns false. It returns true
     * once those hold, even when the path is empty and nothing is deleted.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isConnected()
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getItemPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs once the task reports. Only success clears the flag, sets
                    // READY and broadcasts DELETED; failure broadcasts a localized error for the
                    // key.
                    DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean status) {
                            if (status) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String error = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, error);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Applies FileDownloader progress and results to the current map and keeps downloadingUris and
     * foregroundCount in step. A result is accepted when it belongs to the current cache file or
     * its key is available in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            boolean currentMap;

            String action = intent.getAction();

            filename = intent.getStringExtra("com.jallefen.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache file currently in use
            currentMap = filename != null && filename.equals(currentFilename);

            if ("com.jallefen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // Adding the key here lets a download this instance did not start still lower
                // foregroundCount when its terminal event arrives.
                if (key != null && key.length() > 0 && (currentMap || cacheMap.isAvailable(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    markDownloading(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }

            // The item gets its flag set and the DOWNLOADED status before any autoplay intent is
            // sent, so whatever autoplay starts sees it ready.
            if ("com.jallefen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (currentMap || cacheMap.isAvailable(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setFlag(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent its creator has cancelled throws
                                // CanceledException; autoplay is then skipped quietly.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // Decided before the key is removed, because removing it makes isDownloading
                    // false.
                    boolean decrement = currentMap || isDownloading(key);
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (decrement) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file: let the updater record it there
                if (!currentMap) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                        // The updater gets every extra of the original broadcast plus the
                        // filename, key and path, and is started as a foreground service so it can
                        // run while the app is in the background.
                        Intent updaterIntent = new Intent(
                                "com.jallefen.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.jallefen.extra.AUDIO_CACHE_FILENAME",
                                filename);
                        updaterIntent.putExtra("com.jallefen.extra.KEY", key);
                        updaterIntent.putExtra("com.jallefen.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else {
                // The notification text is the last path segment. For example "/music/x/track.mp3"
                // shows "track.mp3"; a path with only backslashes is split on those, and one with
                // neither is shown whole.
                if ("com.jallefen.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String key = intent.getStringExtra(EXTRA_FROM_URI);
                    if (key != null && key.length() > 0
                            && (currentMap || cacheMap.isAvailable(key))) {
                        long progressBytes = intent.getLongExtra(
                                "com.jallefen.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.jallefen.extra.TOTAL_BYTES", 0);
                        String text = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            String separator = "/";
                            int index = path.lastIndexOf(separator.charAt(0));
                            if (index < 0) {
                                separator = "\\";
                                index = path.lastIndexOf(separator.charAt(0));
                            }
                            if (index >= 0) {
                                text = path.substring(index + 1);
                            } else {
                                text = path;
                            }
                        }
                        // Byte counts are cast to int for setProgress. Notifying with the
                        // foreground id updates the notification startForeground showed instead of
                        // adding one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    // The CANCELLED status is set for every accepted key, but tracking and the
                    // count are released only when the download belongs to the current cache or is
                    // tracked here.
                    if ("com.jallefen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String key = intent.getStringExtra(EXTRA_FROM_URI);
                        if (key != null && key.length() > 0
                                && (currentMap || cacheMap.isAvailable(key))) {
                            cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                            boolean decrement = currentMap || isDownloading(key);
                            if (decrement) {
                                if (downloadingUris != null) {
                                    downloadingUris.remove(key);
                                    if (downloadingUris.isEmpty()) {
                                        downloadingUris = null;
                                    }
                                }
                                foregroundCount--;
                                if (foregroundCount <= 0) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    } else {
                        // A message from the downloader is passed on with the item key; without
                        // one, the generic empty error is sent.
                        if ("com.jallefen.FileDownloader.broadcast.ERROR".equals(action)) {
                            String key = intent.getStringExtra(EXTRA_FROM_URI);
                            if (key != null && key.length() > 0
                                    && (currentMap || cacheMap.isAvailable(key))) {
                                cacheMap.setStatus(key, CacheItem.Status.ERROR);
                                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                                if (error != null && error.length() > 0) {
                                    Intent msg = new Intent();
                                    msg.setAction(ACTION_ERROR);
                                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                                    msg.putExtra(EXTRA_ERROR_MESSAGE, error);
                                    msg.putExtra(EXTRA_FILE, key);
                                    broadcastManager.sendBroadcast(msg);
                                } else {
                                    AudioCacheService.this.broadcastError();
                                }
                                // Same release rule as for cancellation, so a failed download also
                                // lets foregroundCount fall back toward zero.
                                boolean decrement = currentMap || isDownloading(key);
                                if (decrement) {
                                    if (downloadingUris != null) {
                                        downloadingUris.remove(key);
                                        if (downloadingUris.isEmpty()) {
                                            downloadingUris = null;
                                        }
                                    }
                                    foregroundCount--;
                                    if (foregroundCount <= 0) {
                                        foregroundCount = 0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater after it records a download into a cache file other
     * than the current one. Only keys tracked in downloadingUris lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallefen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jallefen.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.jallefen.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; the only difference is whether
                    // this instance was tracking the key and so owes a decrement.
                    boolean decrement = isDownloading(key);
                    if (decrement) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else {
                // Cancellation and error only release tracking; neither sends a broadcast of its
                // own.
                if ("com.jallefen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.jallefen.extra.KEY");
                    if (key != null && key.length() > 0) {
                        if (isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.jallefen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.jallefen.extra.KEY");
                        if (key != null && key.length() > 0) {
                            if (isDownloading(key)) {
                                if (downloadingUris != null) {
                                    downloadingUris.remove(key);
                                    if (downloadingUris.isEmpty()) {
                                        downloadingUris = null;
                                    }
                                }
                                foregroundCount--;
                                if (foregroundCount <= 0) {
                                    foregroundCount = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for plain loads of the current file and for
     * merge-and-delete loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallefen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The map loaded for another file becomes the current map after the current
                    // entries are merged into it, and it is registered under currentFilename. The
                    // source file is then deleted, marked not found, and dropped from the
                    // registry. changedTime makes the next saveIfChanged write the merged result
                    // under the current name.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        AudioCacheMap newMap = !filename.equals(currentFilename)
                                ? getCacheMap(filename) : null;
                        if (newMap != null) {
                            newMap.deleteListener = deleteListener;
                            newMap.statusListener = statusListener;
                            if (newMap != cacheMap) {
                                if (cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                            }
                            cacheMap = newMap;
                            registerCacheMap(currentFilename, cacheMap);
                            // The merged file lives in the app's private files directory, so
                            // getFileStreamPath resolves its name there; the delete result is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean status) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            changedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes for the current file is adopted through
                        // switchCurrent, which takes the registered map and merges the live map
                        // into it if it is a different object. A load for a file that is no longer
                        // current only clears loadingFilename.
                        if (filename.equals(currentFilename)) {
                            switchCurrent(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            changedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else {
                // Only the load still in progress is reported; late results for other names are
                // ignored.
                if ("com.jallefen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                } else {
                    // For a merge load a missing file is simply marked not found, so it is not
                    // requested again. For a normal load of the tracked file it becomes a generic
                    // error.
                    if ("com.jallefen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFilename)) {
                                AudioCacheService.this.broadcastError();
                                loadingFilename = "";
                            }
                        }
                    } else {
                        // Errors from merge loads are dropped, so nothing is marked and a later
                        // mergeAndDelete may try the same file again.
                        if ("com.jallefen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                            if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                                if (filename != null && filename.equals(loadingFilename)) {
                                    AudioCacheService.this.broadcastError();
                                    loadingFilename = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFilename; results for other
     * names are ignored. Each outcome clears savingFilename and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallefen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made since the save started still count as unsaved.
                    savedTime = savingTime;
                    Intent msg = new Intent();
                    msg.setAction(ACTION_SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(msg);
                    savingFilename = "";
                    // The pending load starts only after the save has finished, so a load never
                    // runs alongside an unfinished save.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else {
                // A cancelled save leaves savedTime unchanged, so hasChanged() stays true and the
                // next saveIfChanged tries again.
                if ("com.jallefen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(savingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                } else {
                    // A failed save is reported as the generic error; savedTime is not advanced,
                    // so the changes still count as unsaved.
                    if ("com.jallefen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if (filename != null && filename.equals(savingFilename)) {
                            AudioCacheService.this.broadcastError();
                            savingFilename = "";
                            if (pendingFilename != null && pendingFilename.length() > 0) {
                                loadCache(pendingFilename);
                                pendingFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }
}

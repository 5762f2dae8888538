/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the in-memory playlist with tracks from four string-array resources and optionally saving it, or
 * saving the in-memory playlist. Callers build intents with the static factory methods and start
 * the service. They then listen for local broadcasts and read the result through
 * getCurrentPlaylist(), which is backed by a static field that outlives the service instance. Each
 * step records its LoadStatus both in a field and in shared preferences, so other components can
 * poll it through getStatus() and the is... helpers. A cancel intent is handled in onStartCommand
 * on the main thread, setting flags that the worker checks after loading or expanding.
 */
package com.jallefen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605943986_792770de3f_PlaylistManager extends IntentService {
    /**
     * Common prefix of every action and broadcast name, and also the name of the
     * shared-preferences file that holds the status; getActionPrefix() exposes it with a trailing
     * dot.
     */
    private static final String PREFIX = "com.jallefen.Audioplayer_1605943986_792770de3f.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Extras do not share PREFIX, so names matched through getActionPrefix() never include them.
     */
    private static final String EXTRA_PREFIX = "com.jallefen.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Key under which the status is kept in the shared preferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * A limit of 24 hours, used only when a load intent carries no max-age extra; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // The most recently loaded or expanded playlist, kept as a live instance
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with the same
     * LocalBroadcastManager in this process see them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread. Each load or save replaces
     * playlistLoader, so a cancel reaches only the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * A new service instance starts with false; it is only ever set to true, by a cancel intent in
     * onStartCommand.
     */
    private volatile boolean cancelled;

    /**
     * In-process copy of the last status given to setStatus; onDestroy and broadcastError read
     * this field instead of the shared preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1605943986_792770de3f_PlaylistManager() {
        super("Audioplayer_1605943986_792770de3f_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist.  This Intent must be started as a Service.  The
     * status can be polled using getStatus().  Upon successfully loading the playlist, a local
     * broadcast is issued containing the ID of the loaded playlist; the playlist itself can then
     * be retrieved using getCurrentPlaylist().
     *
     * @param context Calling context
     * @param filename Name of file to load playlist from
     * @return The generated intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605943986_792770de3f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes the check in loadPlaylist skip staleness, so a playlist of any age
        // loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an Intent to expand the current playlist from four string-array resources and save
     * it.  This Intent must be started as a Service.
     *
     * @param context Calling context
     * @param filesResId Array of track files
     * @param titlesResId Array of track titles
     * @param descriptionsResId Array of track descriptions
     * @param trackTypesResId Array of track types
     * @param filename Name of file to save the expanded playlist to
     * @return The generated intent
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId, String filename) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audioplayer_1605943986_792770de3f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this flag the expand branch does not save; it also needs a filename that is not
        // the empty string.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Reads the file with a new PlaylistLoader and returns null when the read was cancelled,
     * failed, stale, missing or raised an IOException. On cancel or failure no status is set here,
     * so it stays LOADING as onHandleIntent left it, and the caller picks the broadcast. A fresh
     * playlist is handed to AudioService here, before onHandleIntent stores it as current.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.read(this,
                        filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        // Age of the stored playlist at the start of this load, from the timestamp
                        // the loader read. With maxAgeMillis 86400000 and a timestamp 1000 ms
                        // before startTime, deltaMS is 1000 and the playlist is FRESH; a timestamp
                        // after startTime gives a negative delta and counts as STALE.
                        long deltaMS = startTime - playlistLoader.timestamp;

                        if (maxAgeMillis > 0 && (deltaMS < 0 || deltaMS > maxAgeMillis)) {
                            setStatus(LoadStatus.STALE);
                            playlist = null;
                        } else {
                            playlist = playlistLoader.createPlaylist(this);
                            setStatus(LoadStatus.FRESH);

                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last value written by any instance of the
     * service, or UNKNOWN if none was written. putStatus stores enum names, which valueOf maps
     * back.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                status = LoadStatus.valueOf(sharedPrefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast name starts with this string, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the specified file.
     * @param playlist Playlist to save
     * @param filename Name of file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as with an ACTION_SAVE when nothing is current, or a null or empty
        // filename ends the save with ERROR_SAVING before any write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running so the write can finish.
        setStatus(LoadStatus.SAVING);

        // The loader is built around the playlist to write it, and kept in the field so a cancel
        // intent can reach it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.write(this,
                        filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both copies: the field for this instance and the preferences for getStatus()
     * callers. broadcastError reads the field, so every error path calls this first.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus() right after setStatus on this
                // thread sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so the reported reason is whatever setStatus stored
     * last; null arguments are left out of the intent rather than put as extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a ContextWrapper can call
     * them without holding the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished loader unless a save is in progress
        if (this.status != LoadStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                        playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader above, the expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so loads,
     * expands and saves never overlap. Each branch except cancel ends with a status and one
     * broadcast; a successful expand with save sends the expanded broadcast and then a saved or
     * error one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so even an invalid request shows as
                // loading to getStatus() until the error status replaces it.
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; the one-day default applies only to
                // load intents built without that extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Load and return playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Both the service flag and the loader and expander flags are checked, since a
                    // cancel can arrive through onStartCommand while loadPlaylist runs; either
                    // kind ends in CANCELLED_LOADING and an error broadcast.
                    if (!this.cancelled) {
                        if ((playlistLoader == null || !playlistLoader.isCancelled()) &&
                                (playlistExpander == null || !playlistExpander.isCancelled())) {

                            if (playlist != null) {
                                if (playlist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // The playlist becomes current before the broadcast is sent,
                                    // so a receiver calling getCurrentPlaylist() gets it.
                                    setCurrentPlaylist(playlist);

                                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                            } else {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left, such as STALE or
                                // NOT_FOUND, so receivers can tell why nothing loaded.
                                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            setStatus(LoadStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the given playlist
                setStatus(LoadStatus.EXPANDING);

                // Get the playlist currently held in memory
                Playlist loadedPlaylist = currentPlaylist;
                // Expansion starts from the current playlist, so a load must have succeeded first;
                // without one the status becomes ERROR_EXPANDING and the error broadcast has
                // neither filename nor playlist ID.
                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int typeID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag that createExpandIntent sets and a filename that is
                    // not the empty string.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources r = this.getResources();
                        if (r != null) {
                            // The expander gets id and title at construction and the rest of the
                            // metadata below, so the built playlist keeps the current playlist's
                            // identity and details, combined with the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                final String [] files = r.getStringArray(filesID);
                                final String [] titles = r.getStringArray(titlesID);
                                final String [] descriptions = r.getStringArray(descID);
                                final String [] types = r.getStringArray(typeID);

                                // Copy metadata from original playlist to one being expanded
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.category = loadedPlaylist.category;

                                // Expand - get filenames and titles from resources
                                playlist = playlistExpander.expand(files,titles,descriptions,types).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist built by a cancelled
                    // expander is dropped and the current playlist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);

                        // As on the load path, AudioService is told before the playlist becomes
                        // current and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers see EXPANDED
                        // first, then the status moves on to SAVING and to SAVED or ERROR_SAVING
                        // with its own broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the given playlist
                setStatus(LoadStatus.SAVING);

                // Saves whatever playlist is current, so a load or expand must come first; without
                // one savePlaylist reports ERROR_SAVING.
                Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel takes effect while earlier work is still running instead of waiting its turn. The
     * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start ID stops the service even with intents still queued;
                // onDestroy then repeats the cancel checks.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Callers build start intents with the
 * static factories. onHandleIntent switches on the action and drives a Playlist.PlaylistLoader or
 * a Playlist.PlaylistExpander. Each step is recorded as a LoadStatus, both in a volatile field and
 * in private SharedPreferences, and the matching saved, loaded, not-loaded, expanded or error
 * intent is then broadcast. The static currentPlaylist is the hand-off between requests: loaded
 * and expanded broadcasts set it, and expand and save read it as their input. Cancel intents take
 * effect in onStartCommand, before queueing, by flagging the active loader and expander.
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

public class Audioplayer_1605943984_ae0248f97e_PlaylistManager extends IntentService {
	
    /**
     * Prefix of every start action; getActionPrefix exposes it so callers can match these actions.
     */
    private static final String ACTION_PREFIX = "com.jallefen.Audioplayer_1605943984_ae0248f97e.PlaylistManager.";
    
	private static final String ACTION_PREFIX_BROADCAST = "com.jallefen.Audioplayer_1605943984_ae0248f97e.PlaylistManager.broadcast.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_BROADCAST_ERROR =
			ACTION_PREFIX_BROADCAST + "ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must read them with exactly
	 * these strings.
	 */
	private static final String EXTRA_FILENAME =
    		"com.jallefen.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.jallefen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID =
    		"com.jallefen.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
    		"com.jallefen.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.jallefen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.jallefen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_PLAYLIST_ID =
    		"com.jallefen.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS =
    		"com.jallefen.PlaylistManager.extra.STATUS";
	
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.jallefen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in int before widening to long; used
	 * only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
	
	
	/**
	 * The max age is set to 0, which turns off loadPlaylist's staleness test (maxAgeMillisec > 0
	 * is false), so any readable file is treated as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1605943984_ae0248f97e_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}

	/**
	 * Expands the current playlist from four string-array resources and saves it to filename.
	 */
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId, String filename) {
        // The four ids must name string-array resources; because save-after-expanding is always
        // true here, a non-empty filename makes the expand run end with a save.
        Intent intent = new Intent(
            ACTION_EXPAND,
            null,
            context,
            Audioplayer_1605943984_ae0248f97e_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
	}


	/**
	 * Status store shared with other components: setStatus writes it, and readStatus and the is...
	 * helpers read it without needing this service instance.
	 */
	private static final String LOAD_STATUS_SHARED_PREFERENCES_NAME =
    		"com.jallefen.Audioplayer_1605943984_ae0248f97e.PlaylistManager";
	
	private static final String LOAD_STATUS_KEY = "STATUS";
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the stored name, written by
	 * saveStatus via name(), is turned back into the enum.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(LOAD_STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(LOAD_STATUS_KEY)) {
            status = LoadStatus.valueOf(
                prefs.getString(LOAD_STATUS_KEY, LoadStatus.UNKNOWN.name())
            );
        }
        return status;
	}


	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy and the broadcast methods, hence
	 * volatile.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Holds the loader for the current read or write; loadPlaylist and savePlaylist each replace
	 * it, and onStartCommand and onDestroy use it to request cancelling.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class clears it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	
	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}
	
	
	public Audioplayer_1605943984_ae0248f97e_PlaylistManager() {
		super("Audioplayer_1605943984_ae0248f97e_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, because every broadcast method sends through this
		// manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents for onHandleIntent one at a
		// time, so a queued CANCEL would only arrive after the job it should stop; the intent is
		// still passed to super and then ignored by onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
				    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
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
		// While SAVING, the loader is left alone on destroy; otherwise a loader that is reading or
		// writing is asked to cancel, and a running or pending expander is cancelled.
		if (status != LoadStatus.SAVING && playlistFile != null) {
		    if (playlistFile.isReading() || playlistFile.isWriting()) {
		        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
		    }
		}
		if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
	        // The LOADING status is stored before the filename check, so readers see LOADING even
	        // for a request that fails at once.
	        setStatus(LoadStatus.LOADING);
		    // load
		    final String filename =
		        intent.getStringExtra(EXTRA_FILENAME);
		    final long maxAgeMillis =
		        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    if (filename == null || "".equals(filename)) {
		        setStatus(LoadStatus.ERROR_LOADING);
		        broadcastError(filename, null);
		    } else {
		        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        // Cancellation is checked after loadPlaylist returns. Any of the three sources
		        // replaces whatever status it set with CANCELLED_LOADING, and no loaded broadcast
		        // is sent.
		        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
		            || (expander != null && expander.isCancelled())) {
		            setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
		        }
                // Null here means the file was stale, missing or unreadable, or cancelling was
                // requested too late; the not-loaded broadcast carries the last status set.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
		    }
		} else if (ACTION_EXPAND.equals(action)) {
	        setStatus(LoadStatus.EXPANDING);
            final Playlist playlist =
                currentPlaylist; // playlist to expand
            // Expanding needs a playlist set earlier by a loaded or expanded broadcast; without
            // one the error broadcast carries neither filename nor id.
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing extra yields id 0, which getStringArray cannot resolve and throws
            // Resources.NotFoundException for.
            final int files =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);  // may be ""
            // Example: filename "" gives false; filename "a.pls" with the extra true gives true; a
            // null filename also passes the "" test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a cancel arriving during expand() can reach it; the
                    // title, language, radio and image values are copied from the source playlist.
                    expander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] items = resources.getStringArray(files);
                        final String[] titleStrings = resources.getStringArray(titles);
                        final String[] descriptionStrings = resources.getStringArray(descriptions);
                        final String[] trackTypeStrings = resources.getStringArray(trackTypes);
                        expander.baseTitle = playlist.baseTitle;
                        expander.langCode = playlist.langCode;
                        expander.radioId = playlist.radioId;
                        expander.imageId = playlist.imageId;
                        expandedPlaylist =
                            expander.expand(items, titleStrings, descriptionStrings, trackTypeStrings).build();
                    }
                }
            }
            // Catches a cancel that reached the expander while expand() ran; the flag at 242 only
            // covers a cancel that arrived before this point.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The status is set before broadcasting so receivers calling readStatus see EXPANDED.
            // AudioService is passed the expanded playlist, and the broadcast sets currentPlaylist
            // to it. A save follows, so the status then moves on to SAVING and
            // SAVED.
            if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist, playlistId);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
	        setStatus(LoadStatus.SAVING);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);  // may be ""
            final Playlist playlist =
                currentPlaylist; // playlist to save
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
	}


    /**
     * saveStatus uses commit(), which writes synchronously, so a readStatus call in the same
     * process sees the new value once setStatus returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
	    // synchronize with preference
	    saveStatus(LOAD_STATUS_KEY, status);
	}
	
	private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(LOAD_STATUS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * Age is measured from the time taken before reading. Example: with a max of 86,400,000 ms and
	 * a file timestamp 90,000,000 ms earlier, the age is over the limit, so the status is STALE
	 * and null is returned; a timestamp in the future (negative age) is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
    	    try {
    	        long nowMillis = System.currentTimeMillis();
    	        // A missing file surfaces as FileNotFoundException and gives NOT_FOUND; any other
    	        // IOException gives ERROR_LOADING.
    	        playlistFile.read(this, filename);
    	        if (playlistFile.isCancelled() || playlistFile.isCancelRequested()) {
    	            // cancelled or request for cancelling arrived though too late
    	        } else {
    	            long ageMillis = nowMillis - playlistFile.timestamp;
    	            if (maxAgeMillisec > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisec)) {
                        setStatus(LoadStatus.STALE);
                        // STALE will be broadcasted by the service
    	            } else {
    	                // FRESH is stored and AudioService is told before onHandleIntent
    	                // broadcasts, so receivers reading the status see FRESH.
    	                playlist = playlistFile.createPlaylist(this);
    	                setStatus(LoadStatus.FRESH);
    	                AudioService.onPlaylistLoaded(playlist);
    	            }
    	        }
    	    } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
    	    } catch (IOException e) {
                e.printStackTrace();
    	        setStatus(LoadStatus.ERROR_LOADING);
    	    }
	    }
	    return playlist;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename, so ACTION_SAVE without a current
        // playlist ends in ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // A loader built from the playlist does the write; storing it in playlistFile lets
        // onDestroy see it, though onDestroy skips it while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
	        try {
	            playlistFile.write(this, filename);
                // SAVED is stored only after write returns without an exception, so the saved
                // broadcast always follows a completed write.
                setStatus(LoadStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(LoadStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
        }
	}
	
	
    static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
     * and each carries CATEGORY_DEFAULT.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist
        // gets the playlist just loaded.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers run, matching
        // the status already set to EXPANDED.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Filename and id are added only when non-null, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Reads the stored status rather than the field, so it works from any component without a
     * reference to this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }


    /**
     * True while a save or an expand is in progress; an expand started with a filename moves on to
     * SAVING, so this stays true across both steps.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

}

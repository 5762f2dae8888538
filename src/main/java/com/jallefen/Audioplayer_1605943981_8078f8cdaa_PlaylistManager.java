/*
 * Background service that runs playlist load, expand and save requests one at a time on its worker
 * thread, while a cancel request is acted on as soon as it arrives. Each step records a LoadStatus
 * both in a volatile field and in private shared preferences, so other components can poll
 * progress through the static readStatus helpers without binding to the service. Outcomes go out
 * as local broadcasts carrying the filename, playlist id or status name. The static current
 * playlist is the hand-off between steps: a load or expand stores its result there, and expand and
 * save read it back.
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

public class Audioplayer_1605943981_8078f8cdaa_PlaylistManager extends IntentService {
	/**
	 * Also the base of the preferences file name, so changing it moves where status is stored.
	 */
	private static final String ACTION_PREFIX = "com.jallefen.Audioplayer_1605943981_8078f8cdaa.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * These keys are used both on incoming request intents and on the outgoing broadcasts.
	 */
	static final String EXTRA_PREFIX = "com.jallefen.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * The action prefix minus its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Written on the worker thread and read in onDestroy and when building broadcasts; setStatus
	 * keeps it equal to the persisted STATUS value.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand while the worker may be busy; it is checked before expansion starts
	 * and after a load finishes.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds whichever loader or expander is currently working, so a cancel arriving on another
	 * thread reaches the live object; savePlaylist replaces loader with a writer.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance; load and expand replace it and expand and
	 * save start from it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1605943981_8078f8cdaa_PlaylistManager() {
		super("Audioplayer_1605943981_8078f8cdaa_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605943981_8078f8cdaa_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null unless the read finished uncancelled, unfailed and fresh enough. For a
	 * cancelled or failed read without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null ) {
			try {
				// Taken before the read, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				
				loader.read(this, filename);
				
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long age = now - loader.timestamp;
					
					// Example: max 86,400,000 ms and a timestamp 172,800,000 ms old gives STALE; a
					// timestamp in the future (negative age) is stale too.
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						
						setStatus(LoadStatus.FRESH);
						
						// AudioService hears of the new playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch ( FileNotFoundException e ) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch ( IOException e ) {
				e.printStackTrace();
				
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet. Enum valueOf throws IllegalArgumentException if
	 * the stored text matches no constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE
			);
		
		if ( prefs != null ) {
			if ( prefs.contains("STATUS") ) {
				result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus _status = readStatus(context);
		return _status == LoadStatus.LOADING || _status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus _status = readStatus(context);
		return _status == LoadStatus.SAVING || _status == LoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel is handled here because onStartCommand runs before the intent waits in the queue
	 * behind the work it should stop. The loader and expander are flagged so they can stop
	 * mid-operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals(action) ) {
				cancelRequested = true;
				
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if ( expander != null ) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, so it later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled; an expander that is expanding or
		// building is cancelled either way.
		if ( status != LoadStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isReading() || loader.isWriting() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if ( expander != null ) {
			if ( expander.isExpanding() || expander.isBuilding() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(LoadStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// One day, 86,400,000 ms, when the caller gave no max age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if ( filename != null && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// && binds tighter than ||, so any one of the three cancel sources wins over a
					// loaded playlist.
					if ( cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if ( playlist != null ) {
							if ( playlist != null ) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status name tells receivers why: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a silent failure.
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is rejected before any reading.
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(LoadStatus.EXPANDING);
				
				// Expansion needs an earlier load or expand to have left a partial playlist here;
				// without one, the ERROR_EXPANDING branch below runs.
				Playlist partialPlaylist = getCurrentPlaylist();
				
				Playlist playlist = null;
				
				String partialPlaylistId = null;
				
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				
				String filename = null;
				boolean saveAfterExpanding = false;
				
				if ( partialPlaylist != null ) {
					partialPlaylistId = partialPlaylist.id;
					
					// All four ids must name string arrays. getStringArray throws
					// Resources.NotFoundException for a missing id such as the default 0, and
					// nothing here catches it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still enables saving;
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// An earlier cancel stops the request before any resources are read.
					if ( cancelRequested ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						
						return;
					} else {
						if ( partialPlaylist != null ) {
							Resources res = getResources();
							
							if ( res != null ) {
								expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
								
								if ( expander != null ) {
									String filenames[] = res.getStringArray(filesResId);
									String titles[] = res.getStringArray(titlesResId);
									String descriptions[] = res.getStringArray(descriptionsResId);
									String trackTypes[] = res.getStringArray(trackTypesResId);
									
									// The expanded playlist inherits loop, shuffle, autoPlay and
									// startIndex from the partial one.
									expander.loop = partialPlaylist.loop;
									expander.shuffle = partialPlaylist.shuffle;
									
									expander.autoPlay = partialPlaylist.autoPlay;
									
									expander.startIndex = partialPlaylist.startIndex;
									
									playlist = expander
										.expand(filenames, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					
					// A cancel that arrived during expansion discards the result even if one was
					// built.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					} else {
						if ( playlist != null ) {
							setStatus(LoadStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							if ( playlist != null ) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								setCurrentPlaylist(playlist);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs on the same thread after the expanded broadcast, so
							// status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if ( saveAfterExpanding ) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, partialPlaylistId);
						}
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				setStatus(LoadStatus.SAVING);
				
				// Saves whatever is current. If there is none, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Writes through a new PlaylistLoader wrapping the playlist and stored in loader, so cancel
	 * and onDestroy act on the writer. Success returns early; a null playlist, a null or empty
	 * filename, or an IOException falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(LoadStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if ( loader != null ) {
				try {
					loader.write(this, filename);
					
					setStatus(LoadStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Both copies are updated together so the field and readStatus agree.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				MODE_PRIVATE
			);
		
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if ( prefsEditor != null ) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// already sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell a cancel from a failure. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String partialPlaylistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if ( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if ( partialPlaylistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, partialPlaylistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sent only after write returned without an exception and status is SAVED.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}

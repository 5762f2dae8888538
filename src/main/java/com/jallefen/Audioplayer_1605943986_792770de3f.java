/*
 * An activity that lists its playlist's tracks and shows a clicked track's info. It registers for
 * the playlist manager's local broadcasts and requests a load of PLAYLIST_FILE; a not-loaded reply
 * starts an expansion from resource arrays, and a loaded or expanded reply fills the list. A click
 * clears errorInfo, shows progress dialog 3 and starts AudioItemLoader with a LoadResultListener,
 * which stores the messages for codes -3 and -1 in errorInfo and hands the result to
 * handleResultOnMainThread. On the main thread that puts errorInfo on the status line and runs
 * ToastRunnable, TrackInfoRunnable or TrackInfoListener by the result. Each of them removes dialog
 * 3, and the last two fill the info fields, compose infoText and show dialog 2.
 */
package com.jallefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows its playlist's tracks; a click on one shows the info read from its file in dialog 2,
 * with dialog 3 showing progress meanwhile.
 */
public class Audioplayer_1605943986_792770de3f extends Activity implements TrackListAdapter.Listener {
	static final String PLAYLIST_FILE = "playlist_792770de3f.json";

	/**
	 * Package-private and filled by the nested handlers; applyInfo composes them, in this order,
	 * into infoText.
	 */
	String infoTitle;
	String infoName;
	String infoAuthor;
	String infoDetails;
	String infoComment;
	String infoFile;
	/**
	 * Decides whether the info line and dialog 2 show infoText. clearInfo resets it, and the
	 * handlers set it once the text is composed.
	 */
	boolean infoReady;
	/**
	 * Written on the loader's thread by LoadResultListener.onMessage and read on the main thread
	 * by handleResultOnMainThread.
	 */
	String errorInfo;

	private String infoText;
	private TextView statusLine;
	private TextView infoLine;
	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = Audioplayer_1605943986_792770de3f_PlaylistManager.getActionPrefix() + "broadcast.";
			// Action names are the manager's prefix plus "broadcast." and an event name, built the
			// same way as in onCreate's filter.
			if ((broadcast + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// No saved playlist yet: expand one from the arrays and save it for later starts.
				Audioplayer_1605943986_792770de3f_PlaylistManager.setCurrentPlaylist(
						new Playlist("tracks", getString(R.string.app_name)));
				startService(Audioplayer_1605943986_792770de3f_PlaylistManager.createExpandIntent(
						Audioplayer_1605943986_792770de3f.this, R.array.files, R.array.titles,
						R.array.descriptions, R.array.track_types, PLAYLIST_FILE));
			} else if ((broadcast + "ERROR").equals(intent.getAction())) {
				// On ERROR, the status line shows whatever getStatus returns, converted to text.
				statusLine.setText(String.valueOf(
						Audioplayer_1605943986_792770de3f_PlaylistManager.getStatus(Audioplayer_1605943986_792770de3f.this)));
			} else {
				// LOADED or EXPANDED rebuilds the adapter from the current playlist's tracks, with
				// this activity as the click listener.
				trackList.setAdapter(new TrackListAdapter(
						Audioplayer_1605943986_792770de3f_PlaylistManager.getCurrentPlaylist().tracks,
						Audioplayer_1605943986_792770de3f.this));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		statusLine = findViewById(R.id.status_line);
		infoLine = findViewById(R.id.info_line);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));

		String broadcast = Audioplayer_1605943986_792770de3f_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "ERROR");
		// The manager's broadcasts carry this category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request starts, so no reply can come before the receiver is
		// in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audioplayer_1605943986_792770de3f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Unregistering keeps LocalBroadcastManager from holding and calling a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	public void onTrackClick(AudioItem item) {
		// Reset before each load, so a message from an earlier track does not reach the status
		// line.
		errorInfo = "";
		showDialog(3);
		// load returns at once; the listener keeps this activity and the item so the result can be
		// matched to the clicked track.
		AudioItemLoader.load(this, item, new LoadResultListener(this, item));
	}

	/**
	 * Called on the loader's thread; the result is handled on the main thread.
	 */
	static void handleResultOnMainThread(final Audioplayer_1605943986_792770de3f audioplayer, final AudioItem item,
			final LoadResult result) {
		// Views may be touched only on the main thread, and this method is entered on the loader's
		// thread.
		audioplayer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				audioplayer.statusLine.setText(audioplayer.errorInfo);
				// From AudioItemLoader: a null result means the file could not be read, and null
				// trackInfo means the file had no tags. The handlers are run directly here, so
				// they run on the main thread.
				if (result == null) {
					new ToastRunnable(audioplayer).run();
				} else if (result.trackInfo == null) {
					new TrackInfoRunnable(audioplayer, item).run();
				} else {
					new TrackInfoListener(audioplayer, item).onTrackInfo(result.trackInfo);
				}
			}
		});
	}

	/** Applies the info fields: composes the info text from them. */
	static void applyInfo(Audioplayer_1605943986_792770de3f audioplayer) {
		// Fields that clearInfo left untouched since go in as empty strings.
		audioplayer.infoText = TrackInfo.compose(audioplayer.infoTitle, audioplayer.infoName, audioplayer.infoAuthor,
				audioplayer.infoDetails, audioplayer.infoComment, audioplayer.infoFile);
	}

	/** Clears the info fields. */
	static void clearInfo(Audioplayer_1605943986_792770de3f audioplayer) {
		audioplayer.infoTitle = "";
		audioplayer.infoName = "";
		audioplayer.infoAuthor = "";
		audioplayer.infoDetails = "";
		audioplayer.infoComment = "";
		audioplayer.infoFile = "";
		audioplayer.infoReady = false;
	}

	/** Puts the info text on the info line, on the main thread, while infoReady. */
	static void updateInfoOnMainThread(final Audioplayer_1605943986_792770de3f audioplayer) {
		audioplayer.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Run after clearInfo with nothing set, this gives an empty info line, since
				// infoReady is false.
				audioplayer.infoLine.setText(audioplayer.infoReady ? audioplayer.infoText : "");
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: showDialog calls this once per id until removeDialog, and later shows
		// only pass through onPrepareDialog.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		} else if (id == 2) {
			// Title and message are set now so the dialog builds their views; onPrepareDialog
			// fills them in.
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage("").create();
		}
		// Any other id gets Activity's default, which returns null.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every showing, so reopening dialog 2 for another track updates its title and
		// text.
		if (id == 2) {
			dialog.setTitle(infoTitle);
			((AlertDialog) dialog).setMessage(infoReady ? infoText : "");
		}
	}

	/**
	 * Forwards results to the player; errors are recorded only for some codes.
	 */
	static final class LoadResultListener implements AudioItemLoader.ResultListener {

		final Audioplayer_1605943986_792770de3f audioplayer;
		final AudioItem item;

		LoadResultListener(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}
	
		@Override
		public final void onResult(LoadResult result) {
			// Runs on the loader's thread; the switch to the main thread happens inside
			// handleResultOnMainThread.
			handleResultOnMainThread(audioplayer, item, result);
		}
	
		@Override
		public final void onMessage(String message, int code) {
			// Only codes -3 and -1 store the message in errorInfo; other codes are ignored.
			if (code == -3 || code == -1) {
				// For an unreadable file the loader sends code -1 with the failure's message,
				// which is stored here, then a null result, so the status line shows that message
				// alongside the toast.
				audioplayer.errorInfo = message;
			}
		}

	}

	/**
	 * Handles a result that carries track info, on the main thread: fills the fields from the
	 * clicked item and the info, composes the text, and shows dialog 2.
	 */
	static final class TrackInfoListener implements InfoListener {

		final Audioplayer_1605943986_792770de3f audioplayer;
		final AudioItem item;

		TrackInfoListener(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// removeDialog dismisses dialog 3 and drops it, so the next click's showDialog(3)
			// builds a new one.
			audioplayer.removeDialog(3);
			// Clearing first sets every field to an empty string and infoReady to false before the
			// new values go in.
			clearInfo(audioplayer);
			audioplayer.infoTitle = item.title;
			if (trackInfo != null) {
				audioplayer.infoName = trackInfo.name;
				audioplayer.infoAuthor = trackInfo.author;
				audioplayer.infoDetails = trackInfo.details;
			} else {
				audioplayer.infoName = "";
				audioplayer.infoAuthor = "";
				audioplayer.infoDetails = "";
			}
			// The comment field stays empty, and the file field takes the item's file, a path or
			// URL.
			audioplayer.infoComment = "";
			audioplayer.infoFile = item.file;
			applyInfo(audioplayer);
			// infoReady is set before showDialog(2), so the dialog finds the fields filled.
			audioplayer.infoReady = true;
			// Already on the main thread, so the info line gets the new text at once.
			updateInfoOnMainThread(audioplayer);
			audioplayer.showDialog(2);
		}

	}

	/**
	 * Handles a file without tags: dialog 2 shows the item's title and file, with empty tag
	 * fields.
	 */
	static final class TrackInfoRunnable implements Runnable {

		final AudioItem item;
		final Audioplayer_1605943986_792770de3f audioplayer;

		TrackInfoRunnable(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}
	
		@Override
		public final void run() {
			audioplayer.removeDialog(3);
			clearInfo(audioplayer);
			// Runs at once, right after clearInfo, while infoReady is false, so the info line is
			// blanked; the text composed below does not go there.
			updateInfoOnMainThread(audioplayer);
			audioplayer.infoTitle = item.title;
			audioplayer.infoName = "";
			audioplayer.infoAuthor = "";
			audioplayer.infoDetails = "";
			audioplayer.infoComment = "";
			audioplayer.infoFile = item.file;
			applyInfo(audioplayer);
			// Set after applyInfo and before showDialog, so onPrepareDialog puts the composed text
			// in dialog 2.
			audioplayer.infoReady = true;
			audioplayer.showDialog(2);
		}

	}

	/**
	 * Handles the null result the loader gives when the file cannot be read.
	 */
	static final class ToastRunnable implements Runnable {

		final Audioplayer_1605943986_792770de3f audioplayer;

		ToastRunnable(Audioplayer_1605943986_792770de3f audioplayer) {
			this.audioplayer = audioplayer;
		}
	
		@Override
		public final void run() {
			// Only the progress dialog is removed; the info fields and infoReady keep the values
			// the last track left.
			audioplayer.removeDialog(3);
			Toast.makeText(
				audioplayer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
			)
			.show();
		}

	}
}

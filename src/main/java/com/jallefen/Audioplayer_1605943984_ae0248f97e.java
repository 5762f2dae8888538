/*
 * An activity that lists its playlist's tracks and shows a clicked track's info. At creation it
 * registers for the playlist manager's local broadcasts and asks it to load PLAYLIST_FILE. A
 * not-loaded reply starts an expansion from resource arrays, and a loaded or expanded reply fills
 * the list. A click clears statusMessage, shows progress dialog 3 and starts AudioItemLoader;
 * handleResultOnMainThread later picks one of three handlers by the result. The track fields,
 * trackInfoShown and the text built by applyTrackInfo are the state shared with those handlers,
 * the info line and dialog 2.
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

/**
 * Shows its playlist's tracks; a click on one shows the info read from its file in dialog 2,
 * with dialog 3 showing progress meanwhile.
 */
public class Audioplayer_1605943984_ae0248f97e extends Activity implements TrackListAdapter.Listener {
    /**
     * Used both for the load request and as the file the expansion writes.
     */
    static final String PLAYLIST_FILE = "playlist_ae0248f97e.json";
    
    /**
     * Package-private so other classes of the package can fill them; applyTrackInfo composes them,
     * in this order, into trackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoShown;
    /**
     * Cleared on each click and put on the status line when the result arrives.
     */
    String statusMessage;
    
    private String trackInfoText;
    private TextView statusLine;
    private TextView infoLine;
    private RecyclerView trackList;
    
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = Audioplayer_1605943984_ae0248f97e_PlaylistManager.getActionPrefix() + "broadcast.";
            // Action names are the manager's prefix plus "broadcast." and an event name, built the
            // same way as in onCreate's filter.
            if ( (broadcast + "PLAYLIST_NOT_LOADED").equals(intent.getAction()) ) {
                // No saved playlist yet: expand one from the arrays and save it for later starts.
                Audioplayer_1605943984_ae0248f97e_PlaylistManager.setCurrentPlaylist(
                    new Playlist("tracks", getString(R.string.app_name)));
                // The current playlist is set before the expand request is started.
                startService(Audioplayer_1605943984_ae0248f97e_PlaylistManager.createExpandIntent(
                    Audioplayer_1605943984_ae0248f97e.this, R.array.files, R.array.titles,
                    R.array.descriptions, R.array.track_types, PLAYLIST_FILE));
            } else if ( (broadcast + "ERROR").equals(intent.getAction()) ) {
                // On ERROR, the status line shows whatever readStatus returns, converted to text.
                statusLine.setText(String.valueOf(
                    Audioplayer_1605943984_ae0248f97e_PlaylistManager.readStatus(Audioplayer_1605943984_ae0248f97e.this)));
            } else {
                // Any other action that passes the filter, LOADED or EXPANDED, rebuilds the
                // adapter from the current playlist's tracks, with this activity as the click
                // listener.
                trackList.setAdapter(new TrackListAdapter(
                    Audioplayer_1605943984_ae0248f97e_PlaylistManager.getCurrentPlaylist().tracks,
                    Audioplayer_1605943984_ae0248f97e.this));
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
        
        String broadcast = Audioplayer_1605943984_ae0248f97e_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        // The manager's broadcasts carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below starts, so no reply can come before the
        // receiver is in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        
        startService(Audioplayer_1605943984_ae0248f97e_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering keeps LocalBroadcastManager from holding and calling a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }
    
    @Override
    public void onTrackClick(AudioItem item) {
        // Reset before each load, so the status line shown with the result carries no message from
        // an earlier track.
        statusMessage = "";
        // onCreateDialog builds dialog 3 the first time, and later shows reuse it until it is
        // removed.
        showDialog(3);
        // load returns at once and works on its own thread, with a listener built from this
        // activity and the clicked item.
        AudioItemLoader.load(this, item, new AudioplayerResultListener(this, item));
    }
    
    /**
     * Called on the loader's thread; the result is handled on the main thread.
     */
    void handleResultOnMainThread(final AudioItem item, final LoadResult result) {
        // Views may be touched only on the main thread, and this method is entered on the loader's
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Audioplayer_1605943984_ae0248f97e audioplayer = Audioplayer_1605943984_ae0248f97e.this;
                statusLine.setText(statusMessage);
                // From AudioItemLoader: a null result means the file could not be read, and a
                // result with null trackInfo means the file had no tags. Each handler is built and
                // run directly on the main thread.
                if ( result == null ) {
                    new AudioplayerToastRunnable(audioplayer).run();
                } else if ( result.trackInfo == null ) {
                    new AudioplayerTrackInfoRunnable(audioplayer, item).run();
                } else {
                    new AudioplayerInfoListener(audioplayer, item).onTrackInfo(result.trackInfo);
                }
            }
        });
    }
    
    /**
     * Empty strings rather than null, so later reads get text; trackInfoShown false hides the info
     * until it is set again.
     */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackGenre = "";
        trackComment = "";
        trackDescription = "";
        trackInfoShown = false;
    }
    
    void applyTrackInfo() {
        // Only builds the text. The info line and dialog 2 show it only while trackInfoShown is
        // true.
        trackInfoText = TrackInfo.compose(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
    
    void updateTrackInfoOnMainThread() {
        // runOnUiThread runs at once on the main thread and posts from any other, so any thread
        // may call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoLine.setText(trackInfoShown ? trackInfoText : "");
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this once per id until removeDialog, and later shows
        // only pass through onPrepareDialog.
        if ( id == 3 ) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        } else if ( id == 2 ) {
            // Title and message are set now so the dialog builds their views; onPrepareDialog
            // fills them in.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage("").create();
        }
        // Any other id gets Activity's default, which returns null.
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showing, so reopening dialog 2 for another track updates its title and
        // text.
        if ( id == 2 ) {
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(trackInfoShown ? trackInfoText : "");
        }
    }
}

/*
 * Holds the Robolectric tests that every player Activity must pass; each subclass supplies the
 * Activity and its two expected texts. start launches the Activity, then drains the services it
 * asked to start, running each PlaylistManager intent synchronously and idling the main looper so
 * the results reach the list. clickMorning taps the first row and polls until the loader replaces
 * the progress dialog or shows a toast. Tests seed or break ShadowMediaMetadataRetriever for
 * MORNING before clicking, so the retriever the Activity uses sees that data.
 */
package com.jallefen;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of both player Activities; a subclass names the Activity and the texts it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerActivityTestBase {
    /**
     * Shadow metadata is keyed by data source, so this must equal the file URL of the first listed
     * track or the click reads nothing seeded here.
     */
    static final DataSource MORNING = DataSource.toDataSource("https://audio.example.com/tracks/morning.mp3");

    final Class<? extends Activity> player;
    /**
     * Expected dialog message and info line once all six metadata keys below are seeded.
     */
    final String taggedText;
    /**
     * Expected dialog message when no metadata is seeded.
     */
    final String untaggedText;

    PlayerActivityTestBase(Class<? extends Activity> player, String taggedText, String untaggedText) {
        this.player = player;
        this.taggedText = taggedText;
        this.untaggedText = untaggedText;
    }

    /** Launches the Activity as Android does and hands each PlaylistManager intent to its service. */
    static Activity start(Class<? extends Activity> player) {
        // setup() drives the Activity through create, start, resume and visible, so any services
        // it starts are recorded before the loop below.
        Activity activity = Robolectric.buildActivity(player,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Robolectric records startService calls without running them; this pulls them one by one
        // until none are left, including any started while an earlier one was handled.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Dispatch is by component class name only; any other component is handed to the
            // second manager.
            if (i.getComponent().getClassName().equals(Audioplayer_1605943984_ae0248f97e_PlaylistManager.class.getName())) {
                // onHandleIntent runs here on the test thread, so the job is done before the
                // looper is idled.
                Robolectric.buildService(Audioplayer_1605943984_ae0248f97e_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else {
                Robolectric.buildService(Audioplayer_1605943986_792770de3f_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            // Idling delivers what the service posted to the main thread, so the Activity can fill
            // its list before the next intent.
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    static List<String> titles(Activity activity) {
        // Only attached children are read, so rows the RecyclerView has not laid out are missing
        // from the result.
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view is cast to TextView; any other row type throws ClassCastException.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks the first track, sees the progress dialog and waits for the loader's result: another
     * dialog or a toast. (Robolectric's removeDialog forgets a dialog without dismissing it.)
     */
    Activity clickMorning() throws InterruptedException {
        // A fresh launch each time, so the first row is the first track of the loaded playlist.
        Activity activity = start(player);
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
        // The latest dialog right after the click must be the showing progress dialog; the wait
        // below watches for it to be replaced.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Stops when the latest dialog changes, a toast appears, or 5000 ms pass; on timeout it
        // returns quietly and the caller's asserts fail instead.
        for (long end = System.currentTimeMillis() + 5000; ShadowDialog.getLatestDialog() == progress
                && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; ) {
            // Sleeping gives the loader's background thread time; idling then runs the result it
            // posted to the main thread.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog2() {
        // The cast assumes the loader's result dialog is an AlertDialog; the title check ties it
        // to the clicked track.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void taggedTrackShowsItsInfo() throws Exception {
        // All six keys are stored before the click, so the Activity's retriever reads them for the
        // first track.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_AUTHOR, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, METADATA_KEY_YEAR, "2020");
        Activity activity = clickMorning();
        // The same text must appear both as the dialog message and in the info line.
        assertEquals(taggedText, shadowOf(dialog2()).getMessage());
        assertEquals(taggedText, text(activity, R.id.info_line));
    }

    @Test
    public void untaggedTrackShowsTheItemAndSaysSo() throws Exception {
        // Nothing is seeded, so the retriever finds no tags and the Activity falls back to the
        // item's own fields.
        Activity activity = clickMorning();
        assertEquals(untaggedText, shadowOf(dialog2()).getMessage());
        assertEquals(activity.getString(R.string.no_track_info), text(activity, R.id.status_line));
    }

    @Test
    public void unreadableTrackToastsAndShowsTheFailure() throws Exception {
        // Setting MORNING as the data source now throws, and the Activity must toast and show the
        // exception message.
        ShadowMediaMetadataRetriever.addException(MORNING, new IllegalArgumentException("no route"));
        Activity activity = clickMorning();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("no route", text(activity, R.id.status_line));
    }

    /**
     * ColumnGridLayoutManager's example: a 1200 px screen, 3 spans and a 1600 px list give 4, and
     * still 4 once the list is detached and attached again.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenListWiderThanScreenGetsFourSpans() {
        // Only created, so the list width can be changed before the first layout pass.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(player).create();
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Width is in pixels; at mdpi the 1200 dp screen is also 1200 px wide.
        list.getLayoutParams().width = 1600;
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list runs its detach and attach callbacks, and the span count
        // must stay the same.
        parent.removeView(list);
        parent.addView(list);
        shadowOf(getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}

/*
 * Runs the same tests against each of three PlaylistManager IntentServices, reaching their static
 * methods by name through reflection because the managers share no common type. Each job intent is
 * built with the manager's action prefix and handed straight to onHandleIntent on the test thread;
 * the main looper is then idled so local broadcasts reach the receiver registered in listen. The
 * result is checked three ways: the status the manager stored, the ordered broadcast names from
 * sent, and the playlist it set as current or wrote to FILE. The static current playlist and
 * AudioService.playlist are cleared before each test, because static fields can outlive a single
 * test.
 */
package com.jallefen;

import static com.jallefen.Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_FILENAME;
import static com.jallefen.Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.jallefen.Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The load, expand, save and cancel jobs of the three PlaylistManagers, run through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the file in the app's private files directory; save, load and expand all use it.
     */
    private static final String FILE = "playlist.json";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the manager class, the name of its status getter, and the loop,
        // startIndex, langCode and author it keeps after expanding; for example, the first keeps
        // only loop and startIndex ("true 2 null null"), the third only author.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1605943981_8078f8cdaa_PlaylistManager.class, "readStatus", "true 2 null null"},
            {Audioplayer_1605943984_ae0248f97e_PlaylistManager.class, "readStatus", "false 0 en null"},
            {Audioplayer_1605943986_792770de3f_PlaylistManager.class, "getStatus", "false 0 null Ann"}});
    }

    private final Class<? extends IntentService> manager;
    /**
     * Name of the static status getter, which is not the same in every manager.
     */
    private final String statusMethod;
    /** loop, startIndex, langCode and author of an expanded playlist: each manager copies its own. */
    private final String copiedMetadata;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received broadcasts in arrival order; sent and last read from here.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager, String statusMethod, String copiedMetadata) {
        this.manager = manager;
        this.statusMethod = statusMethod;
        this.copiedMetadata = copiedMetadata;
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Actions are the manager's prefix plus "broadcast." plus the name, so each manager's
        // broadcasts are caught under its own prefix.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // A filter must hold every category an intent carries, so listing the default category
        // lets broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the current playlist so each test begins with none; save and expand must fail
        // without one.
        call("setCurrentPlaylist", (Object) null);
        AudioService.playlist = null;
    }

    /**
     * Picks the first declared method with that name whatever its parameters, and invokes it
     * statically; an overloaded name could pick the wrong one, and args must fit its signature.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // expandIntent catches this to tell a manager without createExpandIntent.
        throw new NoSuchMethodException(name);
    }

    private String prefix() throws Exception {
        return (String) call("getActionPrefix");
    }

    private Intent intent(String action) throws Exception {
        // Every job intent built here names FILE, so all jobs in a test share one file.
        return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA_FILENAME, FILE);
    }

    /** Starts the service as Android does and runs the intent as its worker thread would. */
    private LoadStatus run(IntentService service, Intent intent) throws Exception {
        // Reflection is needed because onHandleIntent is protected; calling it directly runs the
        // job to completion on this thread.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // LocalBroadcastManager delivers on the main thread, so broadcasts reach the list only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return status();
    }

    private LoadStatus run(Intent intent) throws Exception {
        // create() runs the service's onCreate before the intent is handled, as Android would.
        return run(Robolectric.buildService(manager, intent).create().get(), intent);
    }

    private LoadStatus status() throws Exception {
        // Reads the status the manager stored, passing the application as context.
        return (LoadStatus) call(statusMethod, app);
    }

    /** The broadcasts so far, by the last part of their actions. */
    private String sent() {
        StringBuilder sent = new StringBuilder();
        for (Intent b : broadcasts) {
            // Keeps the text after the last dot, so an action ending in "broadcast.PLAYLIST_SAVED"
            // adds "PLAYLIST_SAVED", space-separated.
            sent.append(sent.length() > 0 ? " " : "").append(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
        }
        return sent.toString();
    }

    private Intent last() {
        // Throws if nothing was broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expandIntent() throws Exception {
        try {
            // Managers that offer createExpandIntent build the intent themselves; the others get
            // one built here from the first manager's extra keys, with saving after expanding
            // switched on.
            return (Intent) call("createExpandIntent", app, R.array.files, R.array.titles,
                    R.array.descriptions, R.array.track_types, FILE);
        } catch (NoSuchMethodException e) {
            return intent("EXPAND").putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files)
                    .putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles)
                    .putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
                    .putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                    .putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        }
    }

    private void saveSample() throws Exception {
        // A one-track playlist saved to FILE; it is then cleared as current so a later load has to
        // read the file.
        Playlist playlist = new Playlist("pl-1", "Sample");
        playlist.tracks.add(new AudioItem("/music/a.mp3", "A", "first", "music"));
        call("setCurrentPlaylist", playlist);
        assertEquals(LoadStatus.SAVED, run(intent("SAVE")));
        call("setCurrentPlaylist", (Object) null);
    }

    @Test
    public void loadsSavedPlaylistFresh() throws Exception {
        saveSample();
        assertEquals(LoadStatus.FRESH, run((Intent) call("createLoadIntent", app, FILE)));
        assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", sent());
        assertEquals("pl-1", last().getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Sample", loaded.title);
        assertEquals("/music/a.mp3", loaded.tracks.get(0).file);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandsFromArraysAndSaves() throws Exception {
        // The partial playlist's id and title must survive expanding; its other fields show what
        // each manager copies.
        Playlist partial = new Playlist("pl-2", "Partial");
        partial.loop = true;
        partial.startIndex = 2;
        partial.langCode = "en";
        partial.author = "Ann";
        call("setCurrentPlaylist", partial);
        assertEquals(LoadStatus.SAVED, run(expandIntent()));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", sent());
        // Reads FILE back with a separate loader, so the check covers what was written, not only
        // what stays in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, FILE);
        Playlist saved = loader.createPlaylist(app);
        assertEquals("pl-2 Partial 3", saved.id + " " + saved.title + " " + saved.tracks.size());
        // The second track is built from the second entry of each resource array.
        AudioItem river = saved.tracks.get(1);
        assertEquals("River|Water and birds|nature|https://audio.example.com/tracks/river.mp3",
                river.title + "|" + river.description + "|" + river.type + "|" + river.file);
        assertEquals(copiedMetadata, saved.loop + " " + saved.startIndex + " " + saved.langCode + " " + saved.author);
        assertEquals(3, ((Playlist) call("getCurrentPlaylist")).tracks.size());
        assertSame(call("getCurrentPlaylist"), AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndMalformedFiles() throws Exception {
        saveSample();
        // The file is at least 5 ms old when the load runs, so a 1 ms maximum age makes it STALE.
        Thread.sleep(5);
        Intent stale = ((Intent) call("createLoadIntent", app, FILE))
                .putExtra(Audioplayer_1605943981_8078f8cdaa_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals(LoadStatus.STALE, run(stale));
        assertEquals("STALE", last().getStringExtra(EXTRA_STATUS));
        // A missing file gives NOT_FOUND; the truncated JSON below gives ERROR_LOADING.
        assertEquals(LoadStatus.NOT_FOUND, run((Intent) call("createLoadIntent", app, "missing.json")));
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": ".getBytes());
        }
        assertEquals(LoadStatus.ERROR_LOADING, run((Intent) call("createLoadIntent", app, "bad.json")));
        // One save, then each of the three failed loads broadcasts PLAYLIST_NOT_LOADED; none sets
        // a current playlist.
        assertEquals("PLAYLIST_SAVED PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED PLAYLIST_NOT_LOADED", sent());
        assertNull(call("getCurrentPlaylist"));
    }

    @Test
    public void expandAndSaveWithoutCurrentPlaylistFail() throws Exception {
        // No current playlist after listen, so expand and save each fail and broadcast ERROR.
        assertEquals(LoadStatus.ERROR_EXPANDING, run(expandIntent()));
        assertEquals(LoadStatus.ERROR_SAVING, run(intent("SAVE")));
        assertEquals("ERROR ERROR", sent());
    }

    @Test
    public void cancelEndsLoadAndExpandCancelled() throws Exception {
        saveSample();
        Intent load = (Intent) call("createLoadIntent", app, FILE);
        IntentService service = Robolectric.buildService(manager, load).create().get();
        // CANCEL reaches this instance through onStartCommand before the load runs, so the load
        // and the later expand on it both end cancelled.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals(LoadStatus.CANCELLED_LOADING, run(service, load));
        assertEquals("PLAYLIST_SAVED ERROR", sent());
        // A cancelled load must not leave a current playlist.
        assertNull(call("getCurrentPlaylist"));
        call("setCurrentPlaylist", new Playlist("pl-3", "Partial"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, run(service, expandIntent()));
        assertEquals("PLAYLIST_SAVED ERROR ERROR", sent());
        // The cancelled expand's ERROR broadcast carries the id of the playlist that was being
        // expanded.
        assertEquals("pl-3", last().getStringExtra(EXTRA_PLAYLIST_ID));
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() throws Exception {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status());
        // The preferences file is named by the action prefix without its last character.
        String prefs = prefix().substring(0, prefix().length() - 1);
        for (LoadStatus s : LoadStatus.values()) {
            // commit() writes synchronously, so the next status read sees each value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            // EXPANDING counts both as loading and as saving; LOADING counts only as loading and
            // SAVING only as saving.
            assertEquals(s == LoadStatus.LOADING || s == LoadStatus.EXPANDING, call("isLoadingOrExpanding", app));
            assertEquals(s == LoadStatus.EXPANDING, call("isExpanding", app));
            assertEquals(s == LoadStatus.SAVING || s == LoadStatus.EXPANDING, call("isSavingOrExpanding", app));
        }
    }
}

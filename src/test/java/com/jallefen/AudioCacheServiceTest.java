/*
 * Robolectric tests that drive AudioCacheService through its methods and onStartCommand, against a
 * local HTTP server serving files from a temporary folder. The service's requests to its
 * IntentServices are only recorded as started intents. next() picks them out and run() handles
 * each on a fresh instance, so every test decides when background work happens. Broadcasts under
 * the AudioCache prefix collect in got, and statuses() and got(action, extra) read them back in
 * order.
 */
package com.jallefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only these actions under the AudioCache prefix reach the receiver; FileDownloader's own
     * broadcasts use another prefix and are not collected.
     */
    private static final String[] ACTIONS = {"ALREADY_IN_CACHE", "DOWNLOADED", "DOWNLOADING",
            "DELETED", "SAVED", "LOADED", "STATUS_CHANGE", "CANCELLED", "ERROR"};

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; LocalBroadcastManager delivers them on the main looper, hence
     * the idle() calls.
     */
    private final List<Intent> got = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    /**
     * Accept header per requested file name, which also shows whether a file was requested at all;
     * concurrent because server threads write it.
     */
    private final Map<String, String> accepts = new ConcurrentHashMap<>();
    /**
     * Counted down once a slow file's first half is sent; release lets its second half go.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port, which url() reads back; a cached pool keeps other requests
        // served while a slow response is paused.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.jallefen.AudioCache.broadcast." + action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder whose getService gives the very instance the controller
        // created.
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = ((LocalBinder<AudioCacheService>) binder).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releasing the latch before stopping lets a serve() thread still waiting on a slow file
        // finish.
        release.countDown();
        server.stop(0);
    }

    /** Serves the file of that name with an audio or html type; "slow" files stop halfway until released. */
    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        // String.valueOf turns a missing header into the text "null", so an absent map entry means
        // the file was never requested.
        accepts.put(name, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
        File file = new File(served.getRoot(), name);
        if (!file.exists()) {
            // A missing file answers 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Names ending in .html get an html type, which exercises the service's content-type
        // check; everything else is served as audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type",
                name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For a slow file only the first half goes out and is flushed; the handler then waits
            // up to 10 seconds for release before sending the rest.
            int half = name.startsWith("slow") ? bytes.length / 2 : bytes.length;
            out.write(bytes, 0, half);
            out.flush();
            if (half < bytes.length) {
                slowStarted.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(bytes, half, bytes.length - half);
        } catch (IOException | InterruptedException ignore) {
        }
    }

    private byte[] file(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(new File(served.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
        // posted callbacks and broadcasts are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first intent the service started for that class that no test step took yet, or null. */
    private Intent next(Class<?> cls) {
        // Drains every started intent first, so intents for other classes stay in started for
        // later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                // Returning right after remove() avoids a ConcurrentModificationException from the
                // for-each loop.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Hands the next intent for that IntentService to a new one as its worker would. */
    private <T extends Service> T run(Class<T> cls) throws Exception {
        Intent intent = next(cls);
        assertNotNull(cls.getName(), intent);
        // Each intent is handled by a new instance built with that intent, not by a long-lived
        // service with its own worker thread.
        ServiceController<T> helper = Robolectric.buildService(cls, intent).create();
        // onHandleIntent is protected and the test shares its package, so reflection can call it
        // on the class that declares it.
        cls.getDeclaredMethod("onHandleIntent", Intent.class).invoke(helper.get(), intent);
        idle();
        // The destroyed instance is returned so tests can inspect its shadow, such as its
        // foreground notification.
        return helper.destroy().get();
    }

    private String fetch(String name) throws Exception {
        // Asserts the download was accepted, runs the next FileDownloader intent and returns the
        // item's path, which callers also check after a failed download.
        assertTrue(service.download(url(name), false, false, null));
        run(FileDownloader.class);
        return service.getItemPath(url(name));
    }

    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(action);
        // Only String and Boolean extras are handled; a null value sends the action with no extra.
        if (value instanceof String) {
            intent.putExtra(extra, (String) value);
        } else if (value != null) {
            intent.putExtra(extra, (Boolean) value);
        }
        // Calls onStartCommand directly on the bound instance, then idles so its broadcasts land
        // in got.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private List<String> got(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : got) {
            // The leading dot keeps "LOADED" from matching an action ending in "DOWNLOADED".
            if (intent.getAction().endsWith("." + action)) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private List<String> statuses(String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().endsWith("STATUS_CHANGE")
                    && key.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                values.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return values;
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadsTwoUrlsIntoTheCacheAndAnswersAlreadyInCache() throws Exception {
        byte[] a = file("a.mp3", 150_000);
        byte[] b = file("b.ogg", 20_000);
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // The first request carries autoplay and a PendingIntent, so the finished download should
        // start the "play" activity checked below.
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("a.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play);
        service.onStartCommand(download, 0, 1);
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("b.ogg"));
        // Only the first queued FileDownloader intent, for a.mp3, is run here; b.ogg waits for the
        // second run.
        run(FileDownloader.class);

        String pathA = service.getItemPath(url("a.mp3"));
        assertTrue(pathA.startsWith(new File(app.getCacheDir(), "audio").getPath()));
        assertTrue(pathA.endsWith(".mp3"));
        assertArrayEquals(a, Files.readAllBytes(new File(pathA).toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url("a.mp3")));
        assertEquals(List.of(pathA), got("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH));
        assertEquals("audio/*", accepts.get("a.mp3"));
        Notification progress = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        assertEquals(new File(pathA).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(a.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());

        run(FileDownloader.class);
        String pathB = service.getItemPath(url("b.ogg"));
        assertTrue(pathB.endsWith(".ogg") && service.isItemCached(url("b.ogg")));
        assertArrayEquals(b, Files.readAllBytes(new File(pathB).toPath()));
        assertEquals(List.of(pathA, pathB), got("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH));

        // A URL already cached is answered with ALREADY_IN_CACHE and its existing path, and no
        // downloader is started.
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        assertEquals(List.of(pathA), got("ALREADY_IN_CACHE", AudioCacheService.EXTRA_TO_PATH));
        assertNull(next(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithoutAFile() throws Exception {
        file("page.html", 100);
        // The html page and the missing file each end QUEUED then ERROR, with no file kept.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String path = fetch(name);
            assertEquals(List.of("QUEUED", "ERROR"), statuses(url(name)));
            assertFalse(new File(path).exists() || service.isItemCached(url(name)));
        }
        assertEquals(2, got("ERROR", AudioCacheService.EXTRA_FILE).size());

        // With no active network, download() refuses the request at once and the service leaves
        // the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.download(url("offline.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningAndTheQueuedDownload() throws Exception {
        file("slow.mp3", 300_000);
        file("b.mp3", 1000);
        service.download(url("slow.mp3"), false, false, null);
        service.download(url("b.mp3"), false, false, null);
        // Unlike run(), this one FileDownloader receives the intents through onStartCommand, so
        // its own worker queues them and the cancels reach it while slow.mp3 is mid-transfer.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 1);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // Waits until the server has sent half of slow.mp3, so that download is running.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        String partial = service.getItemPath(url("slow.mp3"));

        // Each cancel starts a CANCEL intent for FileDownloader; passing them to onStartCommand
        // marks the running slow.mp3 and the queued b.mp3.
        service.cancelDownload(url("slow.mp3"));
        service.cancelDownload(url("b.mp3"));
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 3);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 4);
        // Once released, the slow read returns, sees the mark and deletes the partial file; b.mp3
        // is then answered CANCELLED without any request, as the empty accepts entry confirms.
        release.countDown();
        waitFor(() -> statuses(url("b.mp3")).contains("CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("slow.mp3")).status);
        assertFalse(new File(partial).exists());
        assertNull(accepts.get("b.mp3"));
        downloader.destroy();
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        file("a.mp3", 1000);
        String path = fetch("a.mp3");
        // The DELETED broadcast comes later, so the test polls for it.
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url("a.mp3"));
        waitFor(() -> !got("DELETED", AudioCacheService.EXTRA_TO_PATH).isEmpty());
        assertEquals(List.of(path), got("DELETED", AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists() || service.isItemCached(url("a.mp3")));
    }

    @Test
    public void savesTheCurrentFileAndRestoresItWhenSwitchedBack() throws Exception {
        file("a.mp3", 1000);
        String path = fetch("a.mp3");
        // Switching to s1 starts a loader; with no s1 file yet it reports ERROR with an empty
        // EXTRA_FILE.
        service.setCurrentFile("s1");
        run(AudioCacheLoader.class);
        assertEquals(List.of(""), got("ERROR", AudioCacheService.EXTRA_FILE));

        command(AudioCacheService.ACTION_SAVE_CACHE, null, null);
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        assertEquals(List.of("s1"), got("SAVED", AudioCacheService.EXTRA_FILENAME));
        // With only-if-changed set and nothing changed since the save, no saver is started.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        assertNull(next(AudioCacheSaver.class));

        service.setCurrentFile("s2");
        assertFalse(service.isItemAvailable(url("a.mp3")));
        Thread.sleep(2);
        service.setItemStatus("b", CacheItem.Status.QUEUED);
        run(AudioCacheSaver.class);
        // After the status change under s2, only-if-changed does start a saver.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        assertNotNull(next(AudioCacheSaver.class));
        // After registering null for s1, switching back loads s1 from its file and restores a.mp3
        // at the same path.
        AudioCacheService.registerCacheMap("s1", null);
        service.setCurrentFile("s1");
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        assertEquals(List.of("s1"), got("LOADED", AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached(url("a.mp3")));
        assertEquals(path, service.getItemPath(url("a.mp3")));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        // m1 is written in the cache file format with the single entry "other".
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setPath("other", "/x/other.mp3");
        other.setFlag("other", true);
        try (OutputStream out = app.openFileOutput("m1", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        service.setCurrentFile("m2");
        service.setItemSize("mine", 5);
        // m1 is folded into m2 and then deleted, while "none" has no file to merge.
        service.mergeAndDelete("m1");
        service.mergeAndDelete("none");
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("m1").exists());
        assertEquals(List.of("m1"), got("LOADED", AudioCacheService.EXTRA_FILENAME));
        assertEquals("/x/other.mp3", service.getItemPath("other"));
        assertTrue(service.isItemCached("other") && service.isItemAvailable("mine"));

        // The third loader run handles "none" and gives the only ERROR.
        run(AudioCacheLoader.class);
        assertEquals(1, got("ERROR", AudioCacheService.EXTRA_FILE).size());
        service.mergeAndDelete("none");
        service.mergeAndDelete("m1");
        // With m1 gone, repeating both merges starts no loader.
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedThroughTheUpdater() throws Exception {
        file("a.mp3", 1000);
        service.setCurrentFile("u1");
        service.setItemSize("kept", 7);
        assertTrue(service.download(url("a.mp3"), false, false, null));
        // The download was requested under u1; switching to u2 saves u1 before the download
        // completes, so that file lacks a.mp3.
        service.setCurrentFile("u2");
        run(AudioCacheSaver.class);
        assertFalse(readCacheFile("u1").isCached(url("a.mp3")));
        AudioCacheService.registerCacheMap("u1", null);

        run(FileDownloader.class);
        // Because u1 is no longer current, the finished download starts an AudioCacheUpdater,
        // which records a.mp3 as DOWNLOADED in the u1 file and keeps its other entry.
        AudioCacheUpdater updater = run(AudioCacheUpdater.class);
        assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
        AudioCacheMap u1 = readCacheFile("u1");
        assertTrue(u1.isCached(url("a.mp3")) && u1.isAvailable("kept"));
        assertEquals(CacheItem.Status.DOWNLOADED, u1.getStatus(url("a.mp3")));
        String path = u1.getItemPath(url("a.mp3"));
        assertEquals(List.of(path), got("DOWNLOADED", AudioCacheService.EXTRA_TO_PATH));
        assertTrue(new File(path).exists());
        assertFalse(service.isItemAvailable(url("a.mp3")));
    }

    @Test
    public void pastMaxSizeTheEldestLeavesAndItsFileIsDeleted() throws Exception {
        file("a.mp3", 1000);
        String path = fetch("a.mp3");
        // Adding defaultCacheSize() more entries goes past the limit and evicts the eldest, a.mp3,
        // while k0, the oldest new entry, stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("k" + i, i);
        }
        idle();
        assertFalse(service.isItemAvailable(url("a.mp3")) || new File(path).exists());
        assertTrue(service.isItemAvailable("k0"));
        assertEquals(List.of(path), got("DELETED", AudioCacheService.EXTRA_TO_PATH));
    }
}

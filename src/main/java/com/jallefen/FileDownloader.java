/*
 * Fetches a URL into a file on the IntentService worker thread and reports each step as a local
 * broadcast that copies the request's extras. onStartCommand runs on the main thread: it records
 * the key in queuedKeys, or for a CANCEL marks it in cancelledKeys, before super queues the
 * intent. onHandleIntent then takes requests one at a time and publishes runningKey. It either
 * answers CANCELLED at once or calls download, which checks cancelledKeys after each read. The
 * three key fields are shared between the two threads, hence the synchronized sets and the
 * volatile field.
 */
package com.jallefen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time on the IntentService worker
 * thread, and reports through local broadcasts that carry the request's extras. CANCEL is acted on
 * in onStartCommand on the main thread, so it reaches the download that is running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.jallefen.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.jallefen.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.jallefen.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.jallefen.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.jallefen.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.jallefen.extra.TOTAL_BYTES";

    /**
     * PROGRESS goes out for the first bytes and then once per this many bytes.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Keys handed to onStartCommand whose onHandleIntent has not begun yet; being a set, a key
     * queued twice is held once.
     */
    private final Set<String> queuedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Keys whose cancel arrived while queued or running; the mark is dropped when that request's
     * onHandleIntent ends, so a later download of the same URL starts unmarked.
     */
    private final Set<String> cancelledKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The key onHandleIntent is working on, or null between requests; onStartCommand reads it on
     * the main thread.
     */
    private volatile String runningKey;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Only a download of that key that is running or queued is cancelled. The intent
                // still goes to super and reaches onHandleIntent, where it does nothing.
                if (key != null && (key.equals(runningKey) || queuedKeys.contains(key))) {
                    cancelledKeys.add(key);
                }
            } else if (key != null) {
                queuedKeys.add(key);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand; here they only take their turn
        // in the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // runningKey is set before the key leaves queuedKeys, so a cancel always finds it.
        runningKey = key;
        queuedKeys.remove(key);
        try {
            // A cancel that landed while the request waited is answered without opening a
            // connection.
            if (cancelledKeys.contains(key)) {
                broadcastManager.sendBroadcast(message(intent, "CANCELLED"));
            } else {
                download(intent, key);
            }
        } finally {
            runningKey = null;
            cancelledKeys.remove(key);
        }
    }

    private void download(Intent request, String key) {
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an ERROR broadcast carrying the
            // code and message, and no file is opened.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html"
            // before the lookup, so list entries must be lower case and without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            broadcastManager.sendBroadcast(message(request, "DOWNLOADING"));
            // getContentLength gives -1 when the length is not known, and that -1 is forwarded as
            // is in TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The cancel mark is seen only after a read returns, so a stalled read delays
                    // it; the bytes of that last read are not written.
                    if (cancelledKeys.contains(key)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // reported == 0 sends PROGRESS for the first chunk, and later ones need 64 KiB
                    // more; with full 8192-byte reads that is at 8192 bytes, then 73728, then
                    // 139264.
                    if (reported == 0 || bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastManager.sendBroadcast(message(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // The partial file is removed before CANCELLED goes out.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(message(request, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(message(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // An IOException at any stage, including connecting, removes whatever was written and
            // reports ERROR with the exception's text.
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String error) {
        broadcastManager.sendBroadcast(message(request, "ERROR")
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
    }

    /**
     * Every event carries all the request's extras, so receivers can match it by EXTRA_FROM_URI or
     * EXTRA_TO_PATH; the action is BROADCAST_PREFIX plus the event, such as ...broadcast.PROGRESS,
     * and because of the added category a receiver's filter must list CATEGORY_DEFAULT.
     */
    private static Intent message(Intent request, String event) {
        Intent msg = new Intent(BROADCAST_PREFIX + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(request);
        return msg;
    }
}

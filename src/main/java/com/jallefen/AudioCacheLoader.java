/*
 * Each request runs on the IntentService's single worker thread, one at a time. Every request ends
 * in exactly one local broadcast, which carries the filename and the request's merge-and-delete
 * flag. The map is registered with AudioCacheService only when reading succeeds, so a failed load
 * leaves the registry as it was.
 */
package com.jallefen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME into a new map and registers it under that name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.jallefen.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String event;
        // The map has no delete listener, and its size limit is AudioCacheService's default. A
        // file that lists more items than that keeps only the last ones read, and each flagged
        // item pushed out has its file deleted without anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // openFileInput opens the name in the app's private files directory, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
            // Reached only when readFrom threw nothing, so a partly read map is never registered.
            AudioCacheService.registerCacheMap(filename, map);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent msg = new Intent(BROADCAST_PREFIX + event);
        // The receiver's filter has to list DEFAULT too, since every category of the intent must
        // be in the filter for it to match.
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is passed back unchanged, or false when the request lacked it, so the
        // broadcast's receiver has it alongside the filename.
        msg.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

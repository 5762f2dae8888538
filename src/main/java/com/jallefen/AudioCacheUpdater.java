package com.jallefen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it belongs to when that file is not current:
 * the file's map (registered, else read from the file, else new) gets the key's path, flag and
 * DOWNLOADED status and is written back. Broadcasts SAVED, or ERROR when that fails, with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.jallefen.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.jallefen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jallefen.extra.KEY");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            map.setPath(key, intent.getStringExtra("com.jallefen.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            event = "SAVED";
        } catch (IOException ignore) {
        }
        Intent msg = new Intent("com.jallefen.AudioCacheUpdater.broadcast." + event);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

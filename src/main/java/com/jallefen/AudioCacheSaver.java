package com.jallefen;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's private files, then
 * broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification AudioCacheSaver and AudioCacheUpdater run in the foreground with, on the
     * channel AudioCacheService makes.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.jallefen.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                action = "com.jallefen.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignore) {
            }
        }
        Intent msg = new Intent(action);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

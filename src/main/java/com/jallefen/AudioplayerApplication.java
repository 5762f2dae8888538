package com.jallefen;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none of its own (NetworkChecker,
 * AudioCacheMap).
 */
public class AudioplayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}

package com.jallefen;

import android.content.Context;

/**
 * Reads an AudioItem's TrackInfo on a background thread, since a URL means network. The listener
 * is called on that thread.
 */
final class AudioItemLoader {
    interface ResultListener {
        void onResult(LoadResult result);

        void onMessage(String message, int code);
    }

    /**
     * An unreadable file gives onMessage(its failure's message, -1), then onResult(null); a file
     * without tags gives onMessage(no_track_info, -3), then a result without info.
     */
    static void load(final Context context, final AudioItem item, final ResultListener listener) {
        new Thread(() -> {
            TrackInfo info;
            try {
                info = TrackInfo.read(item.file);
            } catch (Exception e) {
                listener.onMessage(e.getMessage(), -1);
                listener.onResult(null);
                return;
            }
            if (info == null) {
                listener.onMessage(context.getString(R.string.no_track_info), -3);
            }
            listener.onResult(new LoadResult(info));
        }).start();
    }
}

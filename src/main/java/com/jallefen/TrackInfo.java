package com.jallefen;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track's file: artist, album and genre for one player, name, author and details
 * for the other.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
    String name;
    String author;
    String details;

    /**
     * Returns null when the file holds none of the tags. An http(s) file is read over the network,
     * so this must not run on the main thread.
     */
    static TrackInfo read(String file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file.startsWith("http://") || file.startsWith("https://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            info.details = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.artist == null && info.album == null && info.genre == null
                    && info.name == null && info.author == null && info.details == null) {
                return null;
            }
            return info;
        } finally {
            retriever.release();
        }
    }

    /**
     * The players' info text: the non-empty fields, one a line.
     */
    static String compose(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(field);
            }
        }
        return text.toString();
    }
}

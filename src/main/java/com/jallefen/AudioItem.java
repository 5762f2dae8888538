package com.jallefen;

/**
 * One track of a playlist: its audio file (a URL or a path), title, description and track type.
 */
public class AudioItem {
    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

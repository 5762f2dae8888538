package com.jallefen;

/**
 * What AudioItemLoader read for an item: its TrackInfo, null when its file holds no tags.
 */
final class LoadResult {
    final TrackInfo trackInfo;

    LoadResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}

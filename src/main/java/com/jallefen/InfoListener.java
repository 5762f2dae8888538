package com.jallefen;

/**
 * Receives the info read from a track's file, or null when there is none.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

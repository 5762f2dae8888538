/*
 * Fills the player's track fields from fetched track details plus the AudioItem's own title and
 * description. It then applies them, marks the info as shown, refreshes it on the main thread and
 * opens dialog 2. Every field is set before applyTrackInfo and showDialog run, so both see the
 * complete set.
 */
package com.jallefen;

final class AudioplayerInfoListener implements InfoListener {
    final Audioplayer_1605943984_ae0248f97e audioplayer;
    final AudioItem audioItem;
    
    AudioplayerInfoListener(Audioplayer_1605943984_ae0248f97e audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows progress while fetching, dialog 2 shows the track info.
        audioplayer.removeDialog(3);
        
        audioplayer.clearTrackInfo();
        
        audioplayer.trackTitle = audioItem.title;
        
        // A null result still opens the dialog, with blank artist, album and genre.
        if ( trackInfo != null ) {
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
            audioplayer.trackGenre = trackInfo.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        
        audioplayer.trackComment = "";
        
        audioplayer.trackDescription = audioItem.description;
        
        audioplayer.applyTrackInfo();
        
        audioplayer.trackInfoShown = true;
        
        audioplayer.updateTrackInfoOnMainThread();
        
        audioplayer.showDialog(2);
    }
}

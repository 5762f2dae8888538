/*
 * Opens the track info dialog with only what the AudioItem itself carries. It dismisses dialog 3
 * and clears the player's fields, then refills title and description from the item, blanks artist,
 * album, genre and comment, applies them and opens dialog 2.
 */
package com.jallefen;

final class AudioplayerTrackInfoRunnable implements Runnable {
    final Audioplayer_1605943984_ae0248f97e audioplayer;
    final AudioItem audioItem;
    
    AudioplayerTrackInfoRunnable(Audioplayer_1605943984_ae0248f97e audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        
        audioplayer.clearTrackInfo();
        
        audioplayer.updateTrackInfoOnMainThread();
        
        audioplayer.trackTitle = audioItem.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackDescription = audioItem.description;
        
        audioplayer.applyTrackInfo();
        
        audioplayer.trackInfoShown = true;
        
        audioplayer.showDialog(2);
    }
}

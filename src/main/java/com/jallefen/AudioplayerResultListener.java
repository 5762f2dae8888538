/*
 * Links an AudioItemLoader request back to the player. A load result is passed, with the item it
 * belongs to, to the player's main-thread handler.
 */
package com.jallefen;

final class AudioplayerResultListener implements AudioItemLoader.ResultListener {
    final Audioplayer_1605943984_ae0248f97e audioplayer;
    final AudioItem audioItem;
    
    AudioplayerResultListener(Audioplayer_1605943984_ae0248f97e audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(LoadResult result) {
        audioplayer.handleResultOnMainThread(audioItem, result);
    }
    
    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message as the player's status text; any other code is
        // ignored.
        switch ( code ) {
        case -3:
        case -1:
            audioplayer.statusMessage = message;
            break;
        default:
            break;
        }
    }
}

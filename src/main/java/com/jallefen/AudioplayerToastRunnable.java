/*
 * Dismisses dialog 3 and shows a long toast, using the player as the Context, saying the track
 * info could not be fetched.
 */
package com.jallefen;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {
    final Audioplayer_1605943984_ae0248f97e audioplayer;
    
    AudioplayerToastRunnable(Audioplayer_1605943984_ae0248f97e audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.jallefen;

import android.widget.Toast;

final class Audioplayer_1605943986_792770de3f$19 implements Runnable {

	final Audioplayer_1605943986_792770de3f audioplayer;

	Audioplayer_1605943986_792770de3f$19(Audioplayer_1605943986_792770de3f audioplayer) {
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(
			audioplayer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
		.show();
	}

}

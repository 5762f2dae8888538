package com.jallefen;

/**
 * Forwards results to the player; errors are recorded only for some codes.
 */
final class Audioplayer_1605943986_792770de3f$16 implements AudioItemLoader.ResultListener {

	final Audioplayer_1605943986_792770de3f audioplayer;
	final AudioItem item;

	Audioplayer_1605943986_792770de3f$16(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1605943986_792770de3f.access$3300(audioplayer, item, result);
	}
	
	@Override
	public final void onMessage(String type, int code) {
		// Only codes -3 and -1 store the type in errorInfo; other codes are ignored.
		if (code == -3 || code == -1) {
			audioplayer.errorInfo = type;
		}
	}

}

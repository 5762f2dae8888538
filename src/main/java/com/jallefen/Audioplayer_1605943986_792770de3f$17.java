package com.jallefen;

final class Audioplayer_1605943986_792770de3f$17 implements InfoListener {

	final Audioplayer_1605943986_792770de3f audioplayer;
	final AudioItem item;

	Audioplayer_1605943986_792770de3f$17(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audioplayer.removeDialog(3);
		Audioplayer_1605943986_792770de3f.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		if (ti != null) {
			audioplayer.infoName = ti.name;
			audioplayer.infoAuthor = ti.author;
			audioplayer.infoDetails = ti.details;
		} else {
			audioplayer.infoName = "";
			audioplayer.infoAuthor = "";
			audioplayer.infoDetails = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoFile = item.file;
		Audioplayer_1605943986_792770de3f.access$5100(audioplayer);
		// infoReady is set before showDialog(2), so the dialog finds the fields filled.
		audioplayer.infoReady = true;
		Audioplayer_1605943986_792770de3f.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}

}

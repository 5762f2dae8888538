package com.jallefen;

final class Audioplayer_1605943986_792770de3f$18 implements Runnable {

	final AudioItem item;
	final Audioplayer_1605943986_792770de3f audioplayer;

	Audioplayer_1605943986_792770de3f$18(Audioplayer_1605943986_792770de3f audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_1605943986_792770de3f.access$5300(audioplayer);
		Audioplayer_1605943986_792770de3f.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoName = "";
		audioplayer.infoAuthor = "";
		audioplayer.infoDetails = "";
		audioplayer.infoComment = "";
		audioplayer.infoFile = item.file;
		Audioplayer_1605943986_792770de3f.access$5100(audioplayer);
		audioplayer.infoReady = true;
		audioplayer.showDialog(2);
	}

}

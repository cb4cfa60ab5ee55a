package com.velvevia.laguyelse.fulloffline;

/**
 * Shows the track info dialog using only the item's title and URL, with artist, album, year and
 * comment left empty.
 */
final class Audioplayer_1586623388_ba194a1734$18 implements Runnable {

	final Audioplayer_1586623388_ba194a1734 outer;
	
	final AudioItem audioItem;
	
	Audioplayer_1586623388_ba194a1734$18 (
			Audioplayer_1586623388_ba194a1734 audioplayer,
			AudioItem audioItem) {
		
		this.outer = audioplayer;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        
        outer.updateTrackInfo();
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
